/*
 * Routes taps on a missed-call notification back into the app. getIntent builds a broadcast
 * carrying a NotificationArgument with action 1 plus sender and receiver, and onReceive reads that
 * argument back under the same extra key. For action 1 it opens MainActivity on the calls tab when
 * a user is logged in, or LoginActivity otherwise.
 */
package im.sum.notifications.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.sum.chat.MainActivity;
import im.sum.chat.TabsAdapter;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.login.LoginActivity;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive intent=[" + intent + "]");
        // The key must match the one written in getIntent; a missing or differently keyed extra
        // yields null and the broadcast is ignored.
        NotificationArgument argument = (NotificationArgument) intent.getParcelableExtra("im.sum.notifications.receivers.NotificationActionReceiver.ARGUMENT");
        if (argument != null) {
            // Only action 1 is handled; any other value falls through with no effect.
            switch (argument.action) {
                case 1:
                    handleMissed(argument);
                    break;
            }
        }
    }

    private void handleMissed(NotificationArgument argument) {
        Log.d(TAG, "handleMissed argument=[" + argument + "]");
        if (SUMApplication.app().isLogged()) {
            startActivityIntent(MainActivity.class);
        } else {
            startActivityIntent(LoginActivity.class);
        }
    }

    private void startActivityIntent(Class<? extends Activity> clazz) {
        Intent startActivity = new Intent(SUMApplication.app(), clazz);
        // Both target activities get the calls tab position under SET_TAB, LoginActivity included.
        startActivity.putExtra("SET_TAB", TabsAdapter.TABS.CALLS.getPosition());
        // NEW_TASK is required because the start goes through the application context rather than
        // an activity; CLEAR_TOP drops activities above an existing instance of the target.
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        SUMApplication.app().startActivity(startActivity);
    }

    public static Intent getIntent(String sender, String receiver) {
        Intent intent = new Intent("im.sum.notifications.receivers.NotificationActionReceiver.ACTION");
        // Action 1 is the value onReceive dispatches to handleMissed.
        NotificationArgument argument = NotificationArgument.newBuilder().action(1).receiver(receiver).sender(sender).build();
        intent.putExtra("im.sum.notifications.receivers.NotificationActionReceiver.ARGUMENT", argument);
        return intent;
    }
}
