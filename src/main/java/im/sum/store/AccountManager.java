package im.sum.store;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.debuger.DebugArg;
import im.sum.errors.NoSuchAccount;
import im.sum.event.EventController;
import im.sum.utils.Log;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.LoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds up to three accounts keyed by position 1 to 3, plus the position marked as current.
 * Position 1 is filled at construction, so a new manager has one account and current position 1.
 */
public class AccountManager {
    public final static String TAG = AccountManager.class.getSimpleName();
    private static AccountManager instance;
    public int currentAccount = 1;
    private Map<Integer, Account> accountsList = new ConcurrentHashMap<>(3);
    private final AccountComponents accountComponents;


    private AccountManager(){
        accountComponents = DaggerAccountComponentInitializer.init();
        getAccountsList().put(1, accountComponents.provideAccount());
    }



    public synchronized Map<Integer,Account> getAccountsList(){
        return accountsList;
    }

    /**
     * Get AccountManager instance
     *
     * @return AccountManager instance
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public int getCurrentAccountsListSize() {
        return getAccountsList().size();
    }

    /**
     * Adds a blank account at the given position only when that position has no entry; an occupied
     * position is left as it is.
     */
    public synchronized void createNewAccount(int currentAccount) {
        if (getAccountsList().size() <= 3) {
            if (getAccountsList().get(currentAccount) == null) {
                getAccountsList().put(currentAccount, new Account());
            }
        }
    }

    /**
     * Sorts a copy, so the stored map is untouched; Account must be Comparable or the sort throws.
     */
    public synchronized List<Account> getSortedAccounts() {
        List<Account> accounts = new ArrayList<>(getAccountsList().values());
        Collections.sort(accounts);
        return accounts;
    }

    /**
     * Remove existing Account by position
     *
     * @param accountNumber - position
     */
    public synchronized void removeAccount(int accountNumber) {
        // Only positions from 1 upward that hold an entry are accepted; anything else is ignored.
        if ((accountNumber > 0) & getAccountsList().containsKey(accountNumber)) {
            getAccountsList().remove(accountNumber).close(true);
            Log.d(TAG, "!!!Account number in the removeAccount: " + accountNumber);
        }
    }

    /**
     * Matches by equals and returns -1 when absent. getNumberAccount matches by identity and
     * returns null instead.
     */
    public synchronized int getAccountNumber(Account account) {
        Preconditions.checkNotNull(account);
        int result = -1;
        for(Map.Entry<Integer, Account> pair: accountsList.entrySet()){
            if (account.equals(pair.getValue())){
                result = pair.getKey();
                break;
            }
        }
        return result;
    }

    /**
     * Same bounds as removeAccount, but the account is left open, so the caller must close it.
     */
    public synchronized void removeAccountWithoutClose(int accountNumber) {
        if ((accountNumber > 0) & getAccountsList().containsKey(accountNumber)) {
            getAccountsList().remove(accountNumber);
            Log.d(TAG, "!!!Account number in the removeAccount: " + accountNumber);
        }
    }


    /**
     * Remove all account at once
     */
    public void clear() {
        // Marks the app as logged out first, then closes every account before emptying the map.
        SUMApplication.app().setIsLogged(false);
        for (Account a : getAccountsList().values()) {
            a.close(true);
        }
        getAccountsList().clear();
    }

    /**
     * Get the position of the given Account in AccountManager storage
     *
     * @return position of the account or null
     */
    public synchronized Integer getNumberAccount(Account account) {
        Integer result = null;
        for (Map.Entry<Integer, Account> pair : getAccountsList().entrySet()) {
            if (pair.getValue() == account) {
                result = pair.getKey();
                break;
            }
        }
        return result;
    }

    public synchronized int getAccountNumber(String login) {
        Log.d(TAG, "get Account by login " + login);
        Preconditions.checkNotNull(login);
        int result = -1;
        for (Map.Entry<Integer, Account> account : accountsList.entrySet()) {
            if (login.equals(account.getValue().getLogin())) {
                result = account.getKey();
                break;
            }
        }
        return result;
    }

    /**
     * Put desired Account at the given position
     *
     * @param account - desired account
     */
    public synchronized void setAccount(Account account, int position) {
        // Positions outside 1 to 3 are ignored. An account already at the position is replaced
        // without being closed.
        if (position >= 1 && position <= 3) {
            getAccountsList().put(position, account);
        }
    }

    /**
     * Set desired Account as current
     *
     * @param account - desired account
     */
    public synchronized void setCurrentAccount(Account account) {
        // The loop does not stop at the first match, so if equal accounts sit at two positions,
        // the last one visited becomes current.
        if (getAccountsList().containsValue(account)) {
            for (Map.Entry<Integer, Account> accounts : getAccountsList().entrySet()) {
                if (accounts.getValue().equals(account)) {
                    currentAccount = accounts.getKey();
                    Log.d(TAG, "setCurrentAccount num:" + currentAccount);
                }
            }
        }
    }

    /**
     * Get current account position
     *
     * @return current account position
     */
    public int getCurrentAccountNum() {
        return currentAccount;
    }


    public void controlsState(final Activity act) {
        // Runs only when the current position has no account. An empty account is reused or
        // created and connected, the login screen starts as a new task, this activity finishes,
        // and a NoSuchAccount event is reported.
        if (getCurrentAccount() == null) {
            Log.d("TestControlState", "213");
            startNewAccount();
            final Intent loginIntent = new Intent(SUMApplication.app(), LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            loginIntent.putExtra("SOURCES", ContactsFragment.class.getSimpleName());
            SUMApplication.app().startActivity(loginIntent);
            LoginActivity.isOnResumeAlreadyRuns = false;
            act.finish();
            EventController.e(DebugArg.newBuilder()
                    .exception(new NoSuchAccount())
                    .additional("control state")
                    .sources(SUMApplication.app())
                    .build());
        }
    }


    /**
     * Get account by current position in AccountManager storage
     *
     * @return Account by position from storage or null
     */
    public synchronized Account getCurrentAccount() {
        // Returns null when the current position has no entry, for example after that account was
        // removed.
        Log.d(TAG, "Current Account:" + currentAccount);
        return getAccountsList().get(currentAccount);
    }


    /**
     * Get empty account or create new one
     *
     * @return Empty account or a new one
     */
    @Deprecated
    public synchronized Account startNewAccount() {
        final Account account = getEmptyOrCreate();

        if (account != null) {
            account.connections.connect(account);
        }

        return account;
    }


    public synchronized Account getEmptyOrCreate() {
        final List<Account> allAccounts = getAllAccounts();

        // An existing empty account is preferred over adding one, so repeated calls do not use up
        // the three positions.
        for (Account account : allAccounts) {
            if (account.isEmpty()) {
                Log.d(TAG, "getEmptyOrCreate empty " + account.getAccountNumber());
                return account;
            }
        }

        final int accountNumber = createNewAccount();
        // With all three positions taken this throws IllegalArgumentException; the passed
        // exception only supplies its message.
        Preconditions.checkArgument(accountNumber != -1, new AccountsLimitExceededException());
        Log.d(TAG, "getEmptyOrCreate new " + accountNumber);
        return getAccount(accountNumber);
    }


    /**
     * Get the list of AccontManager storage
     *
     * @return List of Account storage
     */
    public synchronized List<Account> getAllAccounts() {

        // Returns a snapshot, so callers may iterate while accounts are added or removed.
        return new CopyOnWriteArrayList<>(getAccountsList().values());
    }


    /**
     * put new Account to  AccountManager storage
     *
     * @return Returns the added account position or -1 if no new account added
     */
    public synchronized int createNewAccount() {
        // The new position is the entry count plus one: with accounts at 1 and 2 it is 3. Returns
        // -1 when three entries exist or that position is already taken.
        if (getAccountsList().size() < 3) {
            int currentAccount = getAccountsList().size() + 1;
            if (getAccountsList().get(currentAccount) == null) {
                getAccountsList().put(currentAccount, new Account());
                return currentAccount;
            }
            Log.d(TAG, "createNewAccount num:" + getAccountsList().size());
        }
        return -1;
    }

    /**
     * Get account from AccountManager storage by position
     *
     * @param number - position in storage
     * @return Account by position from storage or null
     */
    public synchronized Account getAccount(int number) {
        // Any position from 0 that holds an entry is accepted; one with no entry gives null.
        if ((number >= 0) & getAccountsList().containsKey(number)) {
            Log.d(TAG, "Number: " + number + " Total: " + getAccountsList().size());
            return getAccountsList().get(number);
        }
        Log.d(TAG, "Return null" + getAccountsList().size());
        return null;
    }


    /**
     * Set desired Account as current by position
     *
     * @param accnum - position in AccountManager
     */
    public synchronized void setCurrentAccount(int accnum) {
        // An unknown position leaves the current one unchanged.
        if (getAccountsList().containsKey(accnum)) {
            currentAccount = accnum;
            Log.d(TAG, "setCurrentAccount num:" + accnum);
        }
    }

    /**
     * Get the total number of active accounts
     *
     * @return number of non-empty accounts
     */
    public synchronized int size() {
        // Counts only non-empty accounts, unlike getCurrentAccountsListSize, which counts every
        // entry.
        int i = 0;
        for (Account a : getAllAccounts()) {
            if (!a.isEmpty()) {
                i++;
            }
        }
        return i;
    }

    /**
     * get Account by login or new Account
     *
     * @param login - account login
     * @return Account by login or new Account
     */
    public synchronized Account getOrNewAccount(String login) {
        Optional<Account> account = Optional.fromNullable(getAccount(login));
        // Falls back to an empty or newly created account, so this throws when all positions are
        // in use.
        return account.isPresent() ? account.get() : getEmptyOrCreate();
    }

    /**
     * Get Account by his login
     *
     * @param login - account login
     * @return Account or null
     */
    public synchronized Account getAccount(String login) {
        Log.d(TAG, "get Account by login " + login);
        Preconditions.checkNotNull(login);
        for (Account account : accountsList.values()) {
            // Empty accounts are skipped even if they still hold a login.
            if (!account.isEmpty() && login.equals(account.getLogin())) {
                Log.d(TAG, "account find by login " + login);
                return account;
            }
        }
        return null;
    }


    public synchronized void removeEmpty() {
        // Removing during iteration is allowed because ConcurrentHashMap iterators do not throw on
        // concurrent change. Each account is removed by the position it reports for itself.
        forEach(a -> {
            if (a.isEmpty()) {
                removeAccount(a.getAccountNumber());
            }
        });
    }

    public synchronized void forEach(Consumer consumer) {
        for (Account a : accountsList.values()) {
            consumer.accept(a);
        }
    }

    /**
     * Callback for forEach; it runs while the manager's lock is held.
     */
    public interface Consumer {
        void accept(Account account);
    }


    public static final class DaggerAccountComponentInitializer {

        public static AccountComponents init(){
            return DaggerAccountComponents.builder().accountModule(new AccountModule()).build();
        }
    }
}
