/*
 * Acts as a singleton that keeps a DoubleDeviceEvent per account login and logs an account out on
 * exit. Account slots are numbered from 1, and up to three are handled. add creates the event
 * inside a Runnable handed to SUMApplication.post, so the map entry appears only when that
 * Runnable runs. exit drops the stored event, then either logs out fully when one account remains
 * or shifts the remaining accounts down so they fill slots from 1. After a shift it broadcasts
 * "update multiacc status".
 */
package im.sum.controllers.messages.handlers;

import android.content.Intent;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.SUMService;
import im.sum.event.DoubleDeviceEvent;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;

public class DoubleDeviceAltHandler {
    public static final String TAG = DoubleDeviceAltHandler.class.getName();

    /**
     * Keyed by login. A later event for the same login replaces the earlier one.
     */
    Map<String,DoubleDeviceEvent> eventStorage;

    private DoubleDeviceAltHandler(){
        eventStorage = new HashMap<>();
    }

    public static DoubleDeviceAltHandler getInstance(){
        return DoubleDeviceAltSingletoneHandler.instance;
    }

    public Map<String,DoubleDeviceEvent> getEventStorage(){
        return eventStorage;
    }

    /**
     * A true result means the Runnable was posted, not that the event is stored yet. A null
     * account, or an exception thrown by post, gives false.
     */
    public boolean add(final Account account){
        boolean added = false;
        Log.d(TAG, "43");

        if(account != null){
            Log.d(TAG, "46");
            try {
                SUMApplication.app().post(new Runnable() {
                    @Override
                    public void run() {
                        DoubleDeviceEvent event = new DoubleDeviceEvent(account);
                        eventStorage.put(account.getLogin(), event);
                    }
                });
                Log.d(TAG, "double 63");
                added = true;
            } catch (Exception e){
                Log.d(TAG, "double exception: " + e);
            }
        }

        return added;
    }

    /**
     * Both counts are read before anything is removed, so they describe the accounts as they were
     * before this exit. Unlike EnterAnotherDeviceHandler.exit, this goes ahead even when no event
     * is stored for the login.
     */
    public void exit(final Account account){
        int numOfAccounts = SUMApplication.app().getAccountManager().getCurrentAccountsListSize();
        int numOfExitAccount = SUMApplication.app().getAccountManager().getAccountNumber(account);

        eventStorage.remove(account.getLogin());

        // With a single account, the whole session is torn down instead of slots being shifted.
        if(numOfAccounts == 1) {
            Log.d(TAG,"double preExit");
            exitApp();

            Log.d(TAG,"double postExit");
        }
        else {
            // shift the remaining accounts into the freed slot
            Log.d(TAG,"double numOfExitAccount " + numOfExitAccount + " numOfAccounts " + numOfAccounts);
            // Any other pair of numbers, such as four accounts, changes no slots but still sends
            // the broadcast.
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
            // Sent only on the multi-account path. exitApp does not send it.
            Intent intentUpdateMultiaccStatus = new Intent("update multiacc status");
            SUMApplication.app().sendBroadcast(intentUpdateMultiaccStatus);
        }

    }

    /**
     * Example: slots [A, B] with A exiting become [B], and slot 1 becomes current. Slot 2 is
     * emptied with removeAccountWithoutClose because its account now lives in slot 1.
     */
    private void exitFirstOfTwoAccount(int position) {
        // The reference is taken before slot 1 is removed, while slot 2 still holds it.
        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);

        SUMApplication.app().getAccountManager().removeAccount(1);

        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setCurrentAccount(1);

        SUMApplication.app().getAccountManager().removeAccountWithoutClose(2);
    }

    /**
     * Current moves to slot 1 before slot 2 is removed, so it never points at the emptied slot.
     */
    private void exitSecondOfTwoAccount(int position) {
        Log.d(TAG,"double exitSecondOfTwoAccount");
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        SUMApplication.app().getAccountManager().removeAccount(2);
    }

    /**
     * Current moves to slot 2 only if it was slot 3. Any lower current slot is unaffected.
     */
    private void exitThirdAccount(int position) {
        if (SUMApplication.app().getAccountManager().getCurrentAccountNum() == 3) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
        SUMApplication.app().getAccountManager().removeAccount(3);
    }

    /**
     * Example: slots [A, B, C] with current 3 and A exiting become [B, C] with current 2. If
     * current was 1, it stays 1, which now holds B.
     */
    private void exitFirstOfThreeAccount(int position) {

        // Read before any slot moves, because the shift changes which account each number points
        // to.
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
     * Example: slots [A, B, C] with B exiting become [A, C]. A current of 3 becomes 2, and a
     * current of 1 or 2 keeps its number, so current 2 now points at C.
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
     * Full logout: it clears the logged-in and auth flags and the contact rows, removes every
     * filled slot, stops the service's foreground state, cancels notifications 1 and 99999, puts a
     * new account in slot 1, and opens LoginActivity over a cleared task.
     */
    void exitApp() {
        Log.d(TAG,"double exitApp()");
        SUMApplication.app().setIsLogged(false);
        StaticData.isAutoLoginExit = true;
        MainActivity.rowContactsItems.clear();
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        if (SUMApplication.app().getAccountManager().getCurrentAccountsListSize() >= 1){
            // Walks from the highest slot down to 1 and skips empty slots.
            for (int i = SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i >= 1; i--){
                Log.d("removeAcc", "before: " + i);
                if (SUMApplication.app().getAccountManager().getAccount(i) != null) {
                    Log.d("removeAcc", "after: " + i);
                    SUMApplication.app().getAccountManager().removeAccount(i);
                }
            }
        }
        StaticData.isAuthed = false;
        // A failure here is only logged, so the rest of the logout still runs.
        try {
            SUMService.getSumService().stopForeground(true);
        } catch (Exception e){
            Log.d(TAG,"double exception: " + e);
        }
        if (SUMService.nm != null){
            SUMService.nm.cancel(1);
            SUMService.nm.cancel(99999);
        }
        SUMApplication.app().getAccountManager().createNewAccount(1);
        Intent intent = new Intent(SUMApplication.app(),LoginActivity.class);
        intent.putExtra("SOURCES",ContactsFragment.class.getSimpleName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SUMApplication.app().startActivity(intent);
        LoginActivity.isOnResumeAlreadyRuns = false;
        // Stored options are reset to absent, and only when some are present.
        if (SUMApplication.app().getOptions().isPresent()) SUMApplication.app().addOptions(Optional.<Intent>absent());

    }

    /**
     * Clears only the account's history stack buffer. The stored event is left in place.
     */
    public void reloadData(final Account account){
        account.clearHistoryStackBuffer();
    }

    private static class DoubleDeviceAltSingletoneHandler{
        private static final DoubleDeviceAltHandler instance;
        static {
            instance = new DoubleDeviceAltHandler();
        }
    }
}
