/*
 * Prepares a contact-list request with subaction "Request" and pairs it with AuthResponse for the
 * reply. Only action and subaction are set here, and Struct names the key "request" for the
 * contact login and "id" for the message id.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AuthRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Request";

    public AuthRequest() {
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
        return new AuthResponse(response);
    }

    /**
     * JSON key names that callers use to fill in and read this request.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String CONTACT_LOGIN = "request";
        public static String ID = "id";
    }
}
