/*
 * Broadcast receiver whose only effect, besides a debug log, is to set the global
 * StaticData.isAuthed flag to false; no other state is touched here.
 */
package im.sum.systemevent.eventhandlers.otherhandlers;

import android.content.Context;
import android.content.Intent;

import im.sum.static_data.StaticData;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;

public class ClearAllBuffersHandler extends BaseHandler {
    public ClearAllBuffersHandler(String handlerTag) {
        super(handlerTag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MessageService", "BROADCAST_ACTION_CLEAR_ALL_BUFFERS. Broadcast received");
        StaticData.isAuthed = false;
    }
}
