package im.sum.event.listners.impl;

import android.content.Intent;

import com.google.common.base.Optional;

import im.sum.event.argument.ChatEventArg;
import im.sum.event.listners.EventListener;
import im.sum.static_data.AppState;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

/**
 *  Description:
 *      Listner checks the account KEY and the ENCRYPTION mode.
 *      If the KEY is not verified and the mode is group or simple encryption,
 *      the key setup screen is opened.
 */

public class ChatCreateListner implements EventListener {
    /**
     * The payload must be a ChatEventArg with a non-null account, otherwise the cast or the call
     * throws.
     */
    private static final String TAG = ChatCreateListner.class.getSimpleName();


    @Override
    public void onEvent(Optional<?> optional) {
        if(optional.isPresent()){
            ChatEventArg arg = (ChatEventArg) optional.get();
            AppState.SendCode mode = arg.getChatMode();
            Log.d(TAG, "isKeyVerified: " + arg.getAccount().isKeyVerified());
            Log.d(TAG, "mode: " + mode);
            // P2P_ENCRYPTION is not checked here, only group and simple encryption.
            if( (mode == AppState.SendCode.GROUP_ENCRYPTION || mode == AppState.SendCode.SIMPLE_ENCRYPTION) && !arg.getAccount().isKeyVerified() ) {
                Intent intent = new Intent(SUMApplication.app(), KeySetupActivity.class);
                Log.d(TAG, "goto checkKey");
                // NEW_TASK is needed because the activity is started from the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                SUMApplication.app().startActivity(intent);
                Log.d(TAG, arg.toString());
            }
        }
    }
}
