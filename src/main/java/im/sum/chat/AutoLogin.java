/*
 * Remembers logins and their session digests in a private preferences file so accounts can sign in
 * again without typing a password. Each entry is keyed by login, except the reserved "count" key,
 * and each value is the digest encrypted with a key and IV built from hashes of the device id and
 * that login. A lazily created singleton caches the decrypted entries as ContactsItem objects.
 * Every write or removal commits to preferences first and then rebuilds the cache, so size checks
 * and lookups see the new state.
 */
package im.sum.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import im.sum.crypto.Crypto;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

public class AutoLogin {

    public static final String TAG = AutoLogin.class.getCanonicalName ();

    /**
     * The preferences file name; every entry lives in this one private file.
     */
    public static String AUTO_LOGIN = "AutoLogin";

    /**
     * Reserved key holding the account count; initAccountList skips it so it is never read back as
     * a login.
     */
    public static String COUNT = "count";

    /**
     * Letters handed out as each account's iterator, wrapping after Z.
     */
    public final char[] ALPHABET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    private final SharedPreferences sharedPreferences;

    /**
     * Cache of the decrypted entries; getSavedAccountsList refreshes it as a side effect.
     */
    private List<ContactsItem> savedList;

    private static AutoLogin instance;

    private AutoLogin () {
        sharedPreferences = SUMApplication.app ().getSharedPreferences (AUTO_LOGIN, Context.MODE_PRIVATE);
        savedList = getSavedAccountsList ();
        Log.d (TAG, "AutoLogin");
    }

    /**
     * Synchronized so concurrent first calls build a single instance and read the preferences
     * once.
     */
    public static synchronized AutoLogin getInstance () {
        if (instance == null) {
            instance = new AutoLogin ();
        }
        return instance;
    }

    // Key and IV are derived from the device id and the login
    public static String encryptSession (String digest, String login) {
        Log.d (TAG, "encryptSession " + login);

        String deviceId = SUMApplication.app ().getDeviceID ();
        // Hashes of the device id and the login are concatenated and hashed again; key and IV both
        // come from this one string.
        String masterPassword = Crypto.sha256 (Crypto.sha256 (deviceId) + Crypto.sha256 (login));
        String key = masterPassword;
        byte[] keyBinary = Crypto.sha256binary (key);

        String iv = Crypto.sha256 (masterPassword);
        // The IV is one more hash away from the key material, so it differs from the key; only its
        // first 16 bytes are used below.
        byte[] ivBinary = Crypto.sha256binary (iv);

        String encrypted;
        try {
            encrypted = Hex.toHexString (Crypto.encrypt (digest.getBytes ("utf8"), keyBinary, Arrays.copyOf (ivBinary, 16)));
        } catch (Exception e) {
            // Any encryption error is rethrown here as an IllegalArgumentException carrying the
            // original message.
            Preconditions.checkArgument (false, e.getMessage ());
            encrypted = "unkown";
        }
        return encrypted;
    }

    /**
     * Mirrors encryptSession with the same derivation. On any failure, such as bad hex or a
     * different device id, it returns the literal "unkown" instead of throwing, and callers store
     * that string as the session.
     */
    public static String decryptSession (String storedPayload, String login) {
        Log.d (TAG, "decryptSession " + storedPayload + " " + login);
        String deviceId = SUMApplication.app ().getDeviceID();
        String masterPassword = Crypto.sha256 (Crypto.sha256 (deviceId) + Crypto.sha256 (login));
        String key = masterPassword;
        byte[] keyBinary = Crypto.sha256binary (key);
        String iv = Crypto.sha256 (masterPassword);
        byte[] ivBinary = Crypto.sha256binary (iv);

        String decrypted;
        try {
            decrypted = new String (Crypto.decrypt (Hex.decode (storedPayload), keyBinary, Arrays.copyOf (ivBinary, 16)), "utf8");
        } catch (Exception e) {
            decrypted = "unkown";
        }
        return decrypted;
    }


    /**
     * A fresh list is built on every call. If reading fails part way, the entries added so far are
     * cached and returned.
     */
    public ArrayList<ContactsItem> getSavedAccountsList () {
        ArrayList<ContactsItem> accountsList;
        accountsList = new ArrayList<> ();
        try {
            initAccountList (accountsList);
        } catch (Exception e) {
            Log.d (TAG, "getSavedAccountsList exception:" + Utils.fullStackTrace (e));
            savedList = accountsList;
        }
        return accountsList;
    }

    private void initAccountList (ArrayList<ContactsItem> accountsList) {
        int i = 0;
        Map<String, ?> mapkey = sharedPreferences.getAll ();

        // The order follows the map returned by getAll, so positions and letters are not tied to
        // when a login was saved.
        for (String login : mapkey.keySet ()) {
            if (login != null && !login.equals (COUNT)) {
                ContactsItem account = new ContactsItem ();
                account.setLogin (login);
                // The stored value is the hex payload written by putIntoEditor.
                account.setSession (decryptSession (mapkey.get (login).toString (), login));
                // The index only counts real logins. The 27th account gets 'A' again, so letters
                // are not unique past 26 accounts.
                account.setIterator (Character.toString (ALPHABET[i % 26]));
                accountsList.add (account);
                i++;
            }
        }
        Log.d (TAG, "saved list:" + accountsList);
        savedList = accountsList;
    }

    /**
     * The count written is derived from the cached list size. For example, with two logins cached,
     * a new login stores 3, re-saving an existing one keeps 2, and an empty cache stores 1.
     */
    public void writeData (String login, String digest) {
        Log.d (TAG, "writeData: " + login);
        int savedItems = getSavedAccounts ();
        if (savedItems == 0) {
            putIntoEditor (login, digest, 1);
        } else if (isAccountSaved (login)) {
            putIntoEditor (login, digest, savedItems);
        } else {
            putIntoEditor (login, digest, savedItems + 1);
        }

    }

    private void putIntoEditor (String login, String digest, int savedItems) {
        SharedPreferences.Editor ed = sharedPreferences.edit ();
        ed.putInt (COUNT, savedItems);
        // The entry is keyed by the login, so saving an existing login overwrites its encrypted
        // digest.
        ed.putString (login, encryptSession (digest, login));
        // commit writes synchronously, so the re-read right after sees this entry.
        ed.commit ();
        invalidateStorage ();
        Log.d (TAG, "putIntoEditor: " + login + " " + savedItems);

    }

    public void invalidateStorage () {
        savedList = getSavedAccountsList ();
    }

    public int getSavedAccounts () {
        // Counts the cached entries; the stored "count" value is not consulted.
        return (savedList == null ? 0 : savedList.size ());
    }

    public boolean isEmpty () {
        // Relies on the constructor having filled savedList; getSavedAccountsList assigns it on
        // both success and failure.
        return savedList.size () == 0;
    }

    /**
     * The decrement uses the cached size; the cache is read again afterwards.
     */
    public void remove (String login) {
        Log.d (TAG, "remove: " + login);
        SharedPreferences.Editor ed = sharedPreferences.edit ();
        ed.putInt (COUNT, getSavedAccounts () - 1);
        ed.remove (login);
        ed.commit ();
        // Rebuilds the cache so the removed login no longer appears.
        invalidateStorage ();
    }

    /**
     * Re-reads preferences; returns null when nothing is saved.
     */
    public ContactsItem getFirstAccount () {
        ArrayList<ContactsItem> items = getSavedAccountsList ();
        return !items.isEmpty () ? items.get (0) : null;
    }

    /**
     * Decrypts every stored entry again on each call, because it goes through
     * getSavedAccountsList.
     */
    public boolean isAccountSaved (String login) {
        boolean res = false;
        Log.d (TAG, "isAccountSaved: " + login);

        List<ContactsItem> contacts = getSavedAccountsList ();
        if (contacts != null) {
            for (ContactsItem cItem : contacts) {
                if (cItem != null) {
                    String chekedLogin = cItem.getLogin ();
                    if (chekedLogin != null && chekedLogin.equals (login)) {
                        return true;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the decrypted digest of the first entry whose login equals the argument. It returns
     * null if the argument is null or nothing matches, and "unkown" if that entry failed to
     * decrypt.
     */
    public String getSession (String splittedResponce) {
        String digest = null;
        Log.d (TAG, "getSession: " + splittedResponce);
        if (splittedResponce != null) {
            List<ContactsItem> contacts = getSavedAccountsList ();
            if (contacts != null) {
                for (ContactsItem cItem : contacts) {
                    if (cItem.getLogin ().equals (splittedResponce)) {
                        digest = cItem.getSession ();
                        break;
                    }
                }
            }
        }
        return digest;
    }
}
