/*
 * Broadcast receiver whose onReceive only writes one debug log line; it reads nothing from the
 * intent and changes no state.
 */
package im.sum.systemevent.eventhandlers.otherhandlers;

import android.content.Context;
import android.content.Intent;

import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;

public class SetConnectionStatusHandler extends BaseHandler {
    public SetConnectionStatusHandler(String handlerTag) {
        super(handlerTag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("status_test", "send notif");
    }
}
