/*
 * Wraps the server's reply to a contact "Request" message by handing the raw JSON text to
 * AbstractJMessage. Struct lists the keys a reader can query, including status, contact and
 * comment.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AuthResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Request";
    private final String SUCCESS = "Success";

    public AuthResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public String getID() {
        // Returns null when the reply has no "id" key, because the JSONException is swallowed.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        // Builds a fresh AuthResponse from new text and leaves this one unchanged.
        return new AuthResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String CONTACT = "contact";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
