/*
 * Acts as a singleton that reacts to profile frames announcing entry from another device. process
 * posts an AnotherDeviceDialogTask to the main thread, and that task stores an AnotherDeviceEvent
 * under the account's login and opens the dialog. exit is the follow-up step and acts only while
 * that login still has a stored event. It then logs out fully when one account remains, or shifts
 * the remaining 1-based account slots down and broadcasts "update multiacc status". The slot
 * shifts and exitApp follow the same steps as DoubleDeviceAltHandler, differing only in log tags
 * and the stored-event check.
 */
package im.sum.controllers.messages.handlers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.SUMService;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileUpader;
import im.sum.event.AnotherDeviceEvent;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EnterAnotherDeviceHandler implements ProfileUpader {
    final String ACTION = "action";
    final String ENTER_ANOTHER_DEVICE = "EnterAnotherDevice";

    /**
     * Keyed by login. AnotherDeviceDialogTask writes to it on the main thread, and exit removes
     * from it.
     */
    Map<String,AnotherDeviceEvent> eventStorage;
    /**
     * Bound to the main looper, so every task posted through it runs on the main thread.
     */
    Handler handler;

    private EnterAnotherDeviceHandler(){
        eventStorage = new HashMap<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public static EnterAnotherDeviceHandler getInstance(){
        return EnterAnotherDeviceSingletoneHandler.instance;
    }


    public Map<String,AnotherDeviceEvent> getEventStorage(){
        return eventStorage;
    }

    /** An account's frame whose action is EnterAnotherDevice: the dialog for that account is posted. */
    @Override
    public void process(Account account, JSONObject json) {
        // Frames whose action is anything else are ignored.
        if (ENTER_ANOTHER_DEVICE.equals(json.optString(ACTION))) {
            AnotherDeviceDialogTask task = new AnotherDeviceDialogTask();
            task.account = account;
            task.enterAnotherDeviceHandler = this;
            // Posting makes the map write and startActivity in the task run on the main thread.
            handler.post(task);
        }
    }

    /**
     * Both counts are taken before any slot changes, so they reflect the accounts before this
     * exit.
     */
    public void exit(Account account){
        int numOfAccounts = SUMApplication.app().getAccountManager().getCurrentAccountsListSize();
        int numOfExitAccount = SUMApplication.app().getAccountManager().getAccountNumber(account);

        // A second exit for the same login finds no event and does nothing, so each shown dialog
        // leads to at most one exit.
        if (eventStorage.remove(account.getLogin()) != null) {
            // A lone account gets the full logout path instead of a slot shift.
            if (numOfAccounts == 1) {
                Log.d("NewDev", "preExit");
                exitApp();

                Log.d("NewDev", "postExit");
            } else {
                // shift the remaining accounts into the freed slot
                Log.d("NewDev", "numOfExitAccount " + numOfExitAccount + " numOfAccounts " + numOfAccounts);
                // Any other pair, such as four accounts, shifts nothing but still broadcasts.
                if (numOfExitAccount == 2 && numOfAccounts == 3) {
                    exitSecondOfThreeAccount(numOfExitAccount);
                } else if (numOfExitAccount == 1 && numOfAccounts == 3) {
                    exitFirstOfThreeAccount(numOfExitAccount);
                } else if (numOfExitAccount == 3 && numOfAccounts == 3) {
                    exitThirdAccount(numOfExitAccount);
                } else if (numOfExitAccount == 1 && numOfAccounts == 2) {
                    exitFirstOfTwoAccount(numOfExitAccount);
                } else if (numOfExitAccount == 2 && numOfAccounts == 2) {
                    exitSecondOfTwoAccount(numOfExitAccount);
                }
                Intent intentUpdateMultiaccStatus = new Intent("update multiacc status");
                SUMApplication.app().sendBroadcast(intentUpdateMultiaccStatus);

            }
        }

    }

    /**
     * Example: slots [A, B] with A exiting become [B] with current 1. Slot 2 is emptied with
     * removeAccountWithoutClose because its account has moved to slot 1.
     */
    private void exitFirstOfTwoAccount(int position) {
        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);

        SUMApplication.app().getAccountManager().removeAccount(1);

        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setCurrentAccount(1);

        SUMApplication.app().getAccountManager().removeAccountWithoutClose(2);
    }

    /**
     * Current is set to 1 first, so it is never left on the slot being removed.
     */
    private void exitSecondOfTwoAccount(int position) {
        Log.d("NewDev","exitSecondOfTwoAccount");
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        SUMApplication.app().getAccountManager().removeAccount(2);
    }

    /**
     * Only a current of 3 moves, to 2. Lower current slots stay as they are.
     */
    private void exitThirdAccount(int position) {
        if (SUMApplication.app().getAccountManager().getCurrentAccountNum() == 3) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
        SUMApplication.app().getAccountManager().removeAccount(3);
    }

    /**
     * Example: slots [A, B, C] with current 2 and A exiting become [B, C] with current 1, so B
     * stays active. A current of 1 stays 1 and now means B.
     */
    private void exitFirstOfThreeAccount(int position) {

        // Saved before the shift so the old numbering can be mapped to the new one.
        int startActiveAccount = SUMApplication.app().getAccountManager().getCurrentAccountNum();

        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);
        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);

        SUMApplication.app().getAccountManager().removeAccount(1);

        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);

        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);

        if (startActiveAccount == 2){
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        }
        else if (startActiveAccount == 3) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
    }

    /**
     * Example: slots [A, B, C] with B exiting become [A, C]. A current of 3 becomes 2, while 1 and
     * 2 keep their numbers.
     */
    private void exitSecondOfThreeAccount(int position) {
        int numActiveAccount = SUMApplication.app().getAccountManager().getCurrentAccountNum();

        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);

        SUMApplication.app().getAccountManager().removeAccount(2);

        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);

        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);

        if (numActiveAccount == 3){
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
    }

    /**
     * Tears everything down. Current is set to slot 1, every filled slot from the highest down is
     * removed, the service leaves the foreground, two notifications are cancelled, a new account
     * is created in slot 1, and LoginActivity opens in a new, cleared task.
     */
    void exitApp() {
        Log.d("NewDev","exitApp()");
        SUMApplication.app().setIsLogged(false);
        StaticData.isAutoLoginExit = true;
        MainActivity.rowContactsItems.clear();
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        if (SUMApplication.app().getAccountManager().getCurrentAccountsListSize() >= 1){
            for (int i = SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i >= 1; i--){
                Log.d("removeAcc", "before: " + i);
                if (SUMApplication.app().getAccountManager().getAccount(i) != null) {
                    Log.d("removeAcc", "after: " + i);
                    SUMApplication.app().getAccountManager().removeAccount(i);
                }
            }
        }
        StaticData.isAuthed = false;
        // The exception is only logged, so notifications and the login screen are still handled.
        try {
            SUMService.getSumService().stopForeground(true);
        } catch (Exception e){
            Log.d("NewDev","exception: " + e);
        }
        if (SUMService.nm != null){
            SUMService.nm.cancel(1);
            SUMService.nm.cancel(99999);
        }
        SUMApplication.app().getAccountManager().createNewAccount(1);
        Intent intent = new Intent(SUMApplication.app(), LoginActivity.class);
        intent.putExtra("SOURCES",ContactsFragment.class.getSimpleName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SUMApplication.app().startActivity(intent);
        LoginActivity.isOnResumeAlreadyRuns = false;
        // Options are replaced with absent only when some are present.
        if (SUMApplication.app().getOptions().isPresent()) SUMApplication.app().addOptions(Optional.<Intent>absent());

    }

    /**
     * The instance is built the first time getInstance reads this holder.
     */
    private static class EnterAnotherDeviceSingletoneHandler{
        private static final EnterAnotherDeviceHandler instance;
        static {
            instance = new EnterAnotherDeviceHandler();
        }
    }
}
