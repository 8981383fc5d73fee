/*
 * On each connectivity broadcast, checks whether the internet is reachable, stores the result on
 * the application and publishes a NetworkStateEvent. The event carries a copy of the broadcast
 * intent plus the flag. When the device is online and no push ID is known yet, it also asks the
 * application to obtain one.
 */
package im.sum.connections.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.sum.chat.InternetUtils;
import im.sum.event.EventController;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isInternetAvailable = InternetUtils.isInternetAvailable(context);
        Log.d(TAG,"onReceive");
        Log.d(TAG, "isInternetAvailable:" + isInternetAvailable);
        SUMApplication.app().setInternetAvailable(isInternetAvailable);
        EventController.e(new NetworkStateEvent(intent, isInternetAvailable));

        // request the push token if it is still missing
        if (isInternetAvailable && SUMApplication.app().getPushID() == null){
            SUMApplication.app().receivePushId();
        }
    }

    /**
     * Event subclass of Intent, so listeners get the original broadcast data together with the
     * computed availability.
     */
    public static class NetworkStateEvent extends Intent {
        public final boolean isInternetAvailable;

        public NetworkStateEvent(Intent i, boolean isInternetAvailable) {
            super(i);
            this.isInternetAvailable = isInternetAvailable;
        }
    }
}
