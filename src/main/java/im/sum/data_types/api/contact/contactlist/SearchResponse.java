/*
 * Reads a contact-list search reply. The "data" value is handed to ContactData, and getContact
 * takes the Contact from it and stamps it with the login from "search". isKeyExists walks data,
 * crypto and publickey to see whether a key is present. Each accessor turns a JSONException into
 * null or false.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.Contact;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Search";
    private final String SUCCESS = "Success";

    public SearchResponse(final String jmessage) {
        super(jmessage);
    }

    /**
     * Returns null when "data" cannot be read as a string; otherwise a ContactData is built from
     * that text.
     */
    public ContactData getContactData() {
        ContactData data = null;
        try {
            data = new ContactData(jmessage.getString(Struct.DATA));
        } catch (JSONException ignore) {
        }
        return data;
    }

    /**
     * Both username and nickname are overwritten with the searched login. A reply with "search":
     * "alice" yields alice in both fields, and one with no "search" key yields null in both.
     */
    public Contact getContact() {
        ContactData data = getContactData();
        if (data == null) {
            return null;
        }
        Contact contactsInWords = data.getContact();
        if (contactsInWords != null) {
            contactsInWords.setUsername(getUserLogin());
            contactsInWords.setNickname(getUserLogin());
        }
        return contactsInWords;
    }

    /**
     * True only when data, crypto and publickey are nested objects and publickey has a "type" key;
     * a missing level throws JSONException and yields false.
     */
    public boolean isKeyExists(){
        boolean ex = false;
        try {
            JSONObject data = jmessage.getJSONObject(Struct.DATA);
            JSONObject crypto = data.getJSONObject(Struct.CRYPTO);
            ex = crypto.getJSONObject(Struct.PUBLIC_KEY).has("type");
        } catch (JSONException ignore) {}
        return ex;
    }

    public String getUserLogin() {
        String login = null;
        try {
            login = jmessage.getString(Struct.SEARCH);
        } catch (JSONException ignore) {
        }
        return login;
    }

    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new SearchResponse(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DATA = "data";

        public static String STATUS = "status";
        public static String COMMENT = "comment";

        public static String SEARCH = "search";

        public static String ID = "id";

        //data
        public static String CRYPTO = "crypto";

        //crypto
        public static String PUBLIC_KEY = "publickey";
    }
}
