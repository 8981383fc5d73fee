/*
 * Keeps, for one account, a cache of chat opponents built from that account's contacts, and tracks
 * which one is current. setCurrentOpponent looks a login up in the map; when the login is absent
 * it builds an Opponent from the account's Contact and stores it, and otherwise it takes a
 * DefaultOpponent. The static getOpponent and setOpponent reach the same state through the
 * application's current account. Map keys come from a running counter, so lookups scan every value
 * by login.
 */
package im.sum.store;

import android.graphics.drawable.Drawable;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class Opponents {
    /**
     * Next free map key. It equals the number of puts made so far, since entries are never
     * removed.
     */
    private Integer                   size          = 0;
    private Map<Integer, Opponent>    listOpponents = new HashMap<>();
    private       Opponent      currentOpponent;
    private       Contact       currentContact;
    private final Account       account;

    /**
     * Seeds key 0 with a blank Opponent whose login is null, so size is 1 after construction.
     * Because getLogin maps null to an empty string, a lookup with an empty login matches this
     * entry.
     */
    public Opponents(Account account) {
        this.account = account;
        listOpponents.put(size, new Opponent());
        size++;
    }

    public class Opponent {
        private Drawable avatar                = null;
        private String   login;
        private String   contactsName          = "Contact`s name";
        private String   type                  = "Contact's type";
        private String   messageStatus         = "Status message";
        private boolean  isEncrypted;
        private boolean  isCryptoModeEnabled   = false;
        private String   publicKey;
        private String   phoneNumber;
        private boolean  isP2PActive           = false;
        private boolean  isP2PFileActive;
        /**
         * Android drawable resource id taken from Contact.getStatusImageResource().
         */
        private int      statusResId; // Resource ID of status image

        /**
         * Never returns null: an unset login reads as an empty string.
         */
        public String getLogin() {
            return login == null ? "" : login;
        }

        public void setLogin(String opponentLogin) {
            login = opponentLogin;
        }

        public void setPublicKey(String opponentPublicKey) {
            this.publicKey = opponentPublicKey;
        }

        public void setAvatar(Drawable contactsAvatar) {
            this.avatar = contactsAvatar;
        }

        public void setName(String contactsName) {
            this.contactsName = contactsName;
        }

        public void setType(String contactsType) {
            this.type = contactsType;
        }

        public void setMessageStatus(String contactsStatusMessage) {
            this.messageStatus = contactsStatusMessage;
        }

        public void setEncrypted(boolean contactsIsEncrypted) {
            this.isEncrypted = contactsIsEncrypted;
        }

        public boolean isCryptoModeEnabled() {
            return isCryptoModeEnabled;
        }

        public void setCryptoModeEnabled(boolean isCryptoModeEnabled) {
            this.isCryptoModeEnabled = isCryptoModeEnabled;
        }

        public void setPhoneNumber(String contactsPhoneNumber) {
            this.phoneNumber = contactsPhoneNumber;
        }

        public boolean isP2PActive() {
            return this.isP2PActive;
        }

        public boolean isP2PFileActive() {
            return this.isP2PFileActive;
        }

        /**
         * Only login, name, type and the encrypted flag are serialized. The avatar, public key and
         * phone number are left out.
         */
        @Override
        public String toString() {
            return Utils.toJsonHelper(this)
                    .add("login", login)
                    .add("contactsName", contactsName)
                    .add("type", type)
                    .add("isEncrypted", isEncrypted)
                    .toString();
        }

        public void setStatusResId(int statusResId) {
            this.statusResId = statusResId;
        }
    }

    /**
     * Any exception along the chain is swallowed and yields null, for example when there is no
     * current account. Callers must therefore handle a null result.
     */
    public static Opponent getOpponent() {
        Opponent opponent = null;
        try {
            opponent = SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().getCurrentOpponent();
        } catch (Exception ignore) {
            // ignore
        }
        return opponent;
    }

    /**
     * Does nothing when no account is current, unlike getOpponent, which relies on catching the
     * exception.
     */
    public static void setOpponent(String opponentLogin) {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        if (account != null) {
            account.getOpponents().setCurrentOpponent(opponentLogin);
        }
    }

    public Opponent getCurrentOpponent() {
        return currentOpponent;
    }

    public Opponent setCurrentOpponent(String opponentLogin) {
        Log.d("GroupTest", "54: " + opponentLogin);
        currentOpponent = null;
        if (!isOpponentExist(opponentLogin)) {
            currentContact = account.getContact(opponentLogin);
            if (currentContact != null) {
                Log.d("GroupTest", "59: good");
                currentOpponent = formContactInWord(currentContact);
                addOpponent(currentOpponent);
            }else {
                Log.d("GroupTest", "61: bad");
            }
            return currentOpponent;
        }else {
            currentOpponent = new DefaultOpponent(opponentLogin);
        }
        return currentOpponent;
    }

    /**
     * Has a side effect: on a match it also sets currentOpponent. The first matching value in
     * HashMap iteration order wins.
     */
    private boolean isOpponentExist(String opponentLogin){
        for (Opponent opponent: listOpponents.values()){
            String login = opponent.getLogin();
            if (login != null && login.equals(opponentLogin)) {
                currentOpponent = opponent;
                return true;
            }
        }
        return false;
    }

    /**
     * Does not check for duplicates. The entry is stored under the current count, which is then
     * incremented; for example, after the constructor the first added opponent goes under key 1.
     */
    public void addOpponent(Opponent opponent) {
        listOpponents.put(size, opponent);
        size++;
    }

    /**
     * A minimal opponent that uses the login as both name and login, shown with the small white
     * avatar. Its other fields keep the Opponent defaults.
     */
    public class DefaultOpponent extends Opponent {
        public DefaultOpponent(String opponentLogin) {
            super.setName(opponentLogin);
            super.setLogin(opponentLogin);
            super.setAvatar(Resources.Avatar.SMALL_WHITE);
        }
    }

    /**
     * Copies the display and crypto fields from a Contact. Encryption is marked true only when the
     * contact's crypt state is ENABLE.
     */
    public Opponent formContactInWord(Contact contacts) {
        Opponent opponent = new Opponent();

        if (contacts == null) {
            Log.d("GroupTest", "130: bad");
        }

        opponent.setEncrypted(contacts.getCryptState() == Contact.CryptoState.ENABLE);
        opponent.setLogin(contacts.username);
        opponent.setPublicKey(contacts.getPublickey());
        opponent.setAvatar(contacts.avatar);
        opponent.setMessageStatus(contacts.statusmessage);
        opponent.setType(contacts.type);
        opponent.setPhoneNumber(contacts.phone);
        opponent.setStatusResId(contacts.getStatusImageResource());
        opponent.setPhoneNumber(contacts.phone);

        return opponent;
    }
}
