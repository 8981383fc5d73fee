/*
 * Prepares a contact-list request with subaction "Confirm" and pairs it with AuthConfirmResponse
 * for the reply. The constructor sets only action and subaction, and Struct names the other keys,
 * such as "confirm" for the contact login.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AuthConfirmRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Confirm";

    public AuthConfirmRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        // Returns null when no "id" key is present, because the JSONException is swallowed.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new AuthConfirmResponse(response);
    }

    /**
     * JSON key names that callers use to fill in and read this message.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String CONTACT_LOGIN = "confirm";
        public static String ID = "id";
    }
}
