/*
 * Wraps one contact-list entry, a JSON object keyed by field name, together with the username it
 * was stored under, and turns it into a Contact. Each getter reads one field and returns null when
 * the field is missing or the JSON failed to parse. The nested "profile", "crypto", "policy" and
 * "mypolicy" values are themselves JSON strings, which are handed to Profile, CryptoData and
 * Policy. getContact pulls all of these together and derives the avatar, the local type and the
 * crypto state; ContactListResponse calls it once per entry.
 */
package im.sum.data_types.api.contact.contactlist;

import android.graphics.drawable.Drawable;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.store.SUMApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactData {

    private static final String TAG = ContactData.class.getCanonicalName();

    /**
     * Stays null if the constructor's parse fails, and the getters then catch the resulting
     * exception and return null.
     */
    private JSONObject jData;
    private String username;

    public ContactData(String username, String jsonData) {
        this.username = username;
        try {
            jData = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves username null, so getContact on an instance built here sets a null nickname and
     * username.
     */
    public ContactData(String Data) {
        try {
            this.jData = new JSONObject(Data);
        } catch (Exception e) {
        }
    }

    /**
     * Static counterpart of getCryptoData() for a JSONObject held elsewhere; any exception is
     * swallowed, so a missing "crypto" or a null argument gives null.
     */
    public static CryptoData getCryptoData(JSONObject jData) {
        CryptoData cryptoData = null;
        try {
            cryptoData = new CryptoData(jData.getString("crypto"));
        } catch (Exception e) {
        }
        return cryptoData;
    }

    public String getNickname() {
        String s = null;
        try {
            s = jData.getString("nickname");
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Writes into the parsed object, so the change shows up in later getters, in getContact and in
     * toString.
     */
    public void setNickname(String nickname) {
        try {
            jData.put("nickname", nickname);
        } catch (Exception e) {

        }
    }

    public String getType() {
        String s = null;
        try {
            s = jData.getString("type");
        } catch (Exception e) {

        }
        return s;
    }

    public void setType(String type) {
        try {
            jData.put("type", type);
        } catch (Exception e) {

        }
    }

    public Profile getProfile() {
        Profile profile = null;
        try {
            profile = new Profile(jData.getString("profile"));
        } catch (Exception e) {
        }

        return profile;
    }

    public CryptoData getCryptoData() {
        CryptoData cryptoData = null;
        try {
            cryptoData = new CryptoData(jData.getString("crypto"));
        } catch (Exception e) {
        }
        return cryptoData;
    }

    public Policy getPolicy() {
        Policy policy = null;
        try {
            policy = new Policy(jData.getString("policy"));
        } catch (Exception e) {
        }
        return policy;
    }

    public Policy getMyPolicy() {
        Policy policy = null;
        try {
            policy = new Policy(jData.getString("mypolicy"));
        } catch (Exception e) {
        }
        return policy;
    }

    public String getStatus() {
        String s = null;
        try {
            s = jData.getString("status");
        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Converts "statusdate" with Utils.setCurrentTimeZone and compares its first ten characters,
     * the date part, with today's "yyyy-MM-dd" and with Utils.getYesterdayDate(). On a match,
     * characters 11 to 16 (hour and minute, such as 14:07) are appended after the localised
     * "today" or "yesterday" word. Any other day is shown as "dd.MM.yyyy". A missing field, or a
     * converted value shorter than 16 characters, throws inside the try and yields null.
     */
    public String getStatusDate() {

        String s = null;
        try {
            if (Utils.setCurrentTimeZone(jData.getString("statusdate")).substring(0, 10).contentEquals(
                    Utils.getCurrentDateTime("yyyy-MM-dd"))) {
                s = SUMApplication.app().getString(R.string.date_today) + " " + Utils.setCurrentTimeZone(jData.getString("statusdate")).substring(11, 16);
            } else if (Utils.setCurrentTimeZone(jData.getString("statusdate")).substring(0, 10).contentEquals(
                    Utils.getYesterdayDate())) {
                s = SUMApplication.app().getString(R.string.date_yesterday) + " " + Utils.setCurrentTimeZone(jData.getString("statusdate")).substring(11, 16);
            } else {
                s = Utils.setCurrentTimeZone(jData.getString("statusdate"), "dd.MM.yyyy").substring(0, 10);
            }
        } catch (Exception e) {
        }
        return s;
    }

    public String getStatusMessage() {
        String s = null;
        try {
            s = jData.getString("statusmessage");
        } catch (Exception e) {
        }
        return s;
    }

    @Override
    public String toString() {
        return jData.toString();
    }

    /**
     * The username from the constructor becomes both nickname and username, while the JSON
     * "nickname" goes to nickname2. Each getter parses its nested JSON again, so the profile and
     * crypto data are read once here and reused.
     */
    public Contact getContact() {
        CryptoData cryptoData = getCryptoData();
        Profile profile = getProfile();
        Contact client = new Contact();
        client.setType(getType());
        if (profile != null) {
            client.setFirstname(profile.getFirstName());
            client.setLastname(profile.getLastName());
            client.setBirthday(profile.getBirthday());
            client.setPhone(profile.getPhone());
            client.setMail(profile.getMail());
            client.setAddress(profile.getAddress());
            client.setAbout(profile.getAbout());
        }
        client.setNickname2(getNickname());
        client.setStatus(getStatus());
        client.setStatusmessage(getStatusMessage());
        client.setEncrypted(isEncrypted());
        client.setNickname(username);
        client.setPolicy(getPolicy());
        client.setMyPolicy(getMyPolicy());
        client.setStatusDate(getStatusDate());
        client.setUsername(username);
        // A username that Utils.isPhoneNumberValid accepts marks a phone contact; anything else
        // marks a SUM contact.
        client.setLocalType(Utils.isPhoneNumberValid(username) ? Contact.LocalType.PHONE : Contact.LocalType.SUM);
        client.setAvatar(getAvatar(username, getType()));

        if (cryptoData != null) {
            client.setSignKey(cryptoData.getSignature());
            client.setSignKey(cryptoData.getSignature());
            client.setPublickey(cryptoData.getPublicKey());
        }

        // INACCESSIBLE when there is no public key longer than five characters; otherwise ENABLE
        // when the key is enabled and not past its end date, and DISABLE when it is not.
        if (cryptoData != null && cryptoData.hasCrytpoKey()) {
            client.setCryptState((cryptoData.isPubKeyEnabled() && !cryptoData.isKeyTimeOut()) ?
                    Contact.CryptoState.ENABLE : Contact.CryptoState.DISABLE);
        } else {
            client.setCryptState(Contact.CryptoState.INACCESSIBLE);
        }

        return client;
    }

    /**
     * The "SafeUM" account always gets the fixed SUM avatar. Other accounts use their stored
     * avatar. If none is stored, or the stored one is the small black default, "getauth" and
     * "setauth" types get the black default and every other type gets the white one.
     */
    private Drawable getAvatar(String username, String type) {

        Drawable avatar;

        if ("SafeUM".equals(username)) {
            avatar = Resources.Avatar.SUM;
        } else {
            avatar = Utils.getAvatarFromStorage(username);
            if (avatar == null || avatar.equals(Resources.Avatar.SMALL_BLACK))
                avatar = "getauth".equals(type) || "setauth".equals(type) ?
                        Resources.Avatar.SMALL_BLACK :  Resources.Avatar.SMALL_WHITE;
        }
        return avatar;
    }

    /**
     * True only when a crypto block exists with a public key longer than ten characters.
     * hasCrytpoKey uses five, so a key of six to ten characters counts for the crypto state but
     * not as encrypted.
     */
    private boolean isEncrypted() {
        return !(getCryptoData() == null ||
                getCryptoData().getPublicKey() == null ||
                getCryptoData().getPublicKey().length() <= 10);
    }

}
