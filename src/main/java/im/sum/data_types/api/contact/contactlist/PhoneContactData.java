/*
 * Wraps one phone-contact entry, a JSON string keyed by telephone number, and converts it to a
 * phone-type Contact. Getters read single fields and return null when a field is missing or the
 * JSON did not parse. getPhoneContact combines them with a public-key check and an avatar lookup.
 */
package im.sum.data_types.api.contact.contactlist;

import android.graphics.drawable.Drawable;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.store.SUMApplication;

import org.json.JSONObject;

public class PhoneContactData {

    private static final String TAG = PhoneContactData.class.getSimpleName();

    private JSONObject jData;
    private String telNumber;

    /**
     * telNumber is set before parsing, so it is kept even if the JSON is invalid; jData then stays
     * null.
     */
    public PhoneContactData(String telNumber, String Data) {
        try
        {
            this.telNumber = telNumber;
            this.jData = new JSONObject(Data);
        } catch (Exception e) {}
    }

    public String getFirstName() {
        String s = null;
        try
        {
            s = jData.getString("firstname");
        } catch (Exception e) {}
        return s;
    }

    public String getLastName() {
        String s = null;
        try
        {
            s = jData.getString("lastname");
        } catch (Exception e) {}
        return s;
    }

    public CryptoData getCryptoData() {
        CryptoData cryptoData = null;
        try
        {
            cryptoData = new CryptoData(jData.getString("crypto"));
        } catch (Exception e) {}
        return cryptoData;
    }

    public String getPhone() {
        String s = null;
        try
        {
            s = jData.getString("phone");
        } catch (Exception e) {}
        return s;
    }

    public String getStatusMessage()
    {
        String s = null;
        try {
            s = jData.getString("statusmessage");
        } catch (Exception e){}
        return s;
    }

    /**
     * True only when a crypto block holds a public key longer than four characters.
     */
    public boolean isPublicKeyExists() {
            return !(getCryptoData() == null ||
            getCryptoData().getPublicKey() == null ||
            getCryptoData().getPublicKey().length() <= 4);
    }

    @Override
    public String toString() {
        return jData.toString();
    }

    /**
     * Builds a contact marked as synchronised, typed "phone" and of local type PHONE. The username
     * is the constructor's number, while the phone and the avatar lookup use the "phone" field.
     */
    public Contact getPhoneContact() {
        Contact contact = new Contact();
        contact.setEncrypted(isPublicKeyExists());
        // A missing name, or the literal text "null", becomes empty. First and last name are
        // joined with no separator, so an entry with only a first name gets just that name as its
        // nickname.
        String lastName = getLastName() == null || getLastName().equals("null") ? "" : getLastName();
        String firstName = getFirstName() == null || getFirstName().equals("null") ? "" : getFirstName();
        contact.setUsername(telNumber);
        contact.setPhone(getPhone());
        contact.setNickname(firstName + lastName);
        // The status is a fixed localised string, not a value from the JSON.
        contact.setStatus(SUMApplication.app().getResources().getString(R.string.phone_contact_status));
        contact.setStatusmessage(getStatusMessage());
        contact.setType("phone");
        contact.setSynchronized(true);
        contact.setLocalType(Contact.LocalType.PHONE);
        contact.setAvatar(getAvatar(getPhone()));
        return contact;
    }

    /**
     * Falls back to the small white default when no avatar is stored for that phone.
     */
    private Drawable getAvatar(String username) {
        Drawable avatar = Utils.getAvatarFromStorage(username);
        if (avatar == null) avatar = Resources.Avatar.SMALL_WHITE;
        return avatar;
    }
}
