/*
 * When the rest-cycle timer fires, shuts down every connection of every account, but only if the
 * application is not busy and its interrupt flag is set. Before closing anything it records on the
 * application that the disconnect came from the timer. It then visits each account through
 * AccountManager.forEach and each of that account's clients through forAllClient, closing each
 * one.
 */
package im.sum.connections.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.sum.connections.AccountConnections;
import im.sum.connections.BaseClient;
import im.sum.store.Account;
import im.sum.store.AccountManager;
import im.sum.store.ConnectionRestCycleManager;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class TimerStateReceiver extends BroadcastReceiver {

    public static final String TAG = TimerStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ConnectionRestCycleManager.TAG, "TimerStateReceiver onReceive");

        // If the app is busy or not marked for interrupt, the broadcast only logs and leaves all
        // connections open.
        if (!SUMApplication.app().isBusy() && SUMApplication.app().isInterrupt()){
            Log.d(TAG, "onReceive "  + context + " " + intent);
            // Set before any client closes.
            SUMApplication.app().setIsDisconnectedByTimer(true);
            final AccountManager accountManager = SUMApplication.app().getAccountManager();
            accountManager.forEach(new AccountManager.Consumer() {
                @Override
                public void accept(Account account) {
                    account.getConnections().forAllClient(new AccountConnections.ClientTask() {
                        @Override
                        public void apply(BaseClient client) {
                            client.close();
                        }
                    });
                }
            });
        }
    }
}
