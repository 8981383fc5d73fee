/*
 * Runs on the main thread after EnterAnotherDeviceHandler.process posts it. It stores a new
 * AnotherDeviceEvent under the account's login, replacing any earlier one, starts
 * AnotherDeviceDialog in a new task with the login as the "LOGIN" extra, and then marks the event
 * as shown.
 */
package im.sum.controllers.messages.handlers;

import android.content.Intent;

import im.sum.event.AnotherDeviceEvent;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.AnotherDeviceDialog;

class AnotherDeviceDialogTask implements Runnable {
    /**
     * process sets both fields before posting. run uses them without null checks.
     */
    Account account;
    EnterAnotherDeviceHandler enterAnotherDeviceHandler;

    @Override
    public void run() {
        AnotherDeviceEvent event = new AnotherDeviceEvent(account);
        enterAnotherDeviceHandler.eventStorage.put(account.getLogin(),event);
        Log.d("NewDev","64 seconds: " + event.getRemainingSeconds() + " " + event.getAccount().getLogin());

        Intent intent = new Intent(SUMApplication.app(), AnotherDeviceDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOGIN",account.getLogin());
        SUMApplication.app().startActivity(intent);
        event.setIsShowed(true);
    }
}
