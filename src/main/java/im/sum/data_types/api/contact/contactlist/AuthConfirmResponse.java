/*
 * Wraps the server's reply to a confirm request. The constructor hands the raw JSON text to
 * AbstractJMessage, and Struct lists the keys a reader can query, such as status, contact and
 * comment.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AuthConfirmResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Confirm";
    private final String SUCCESS = "Success";

    public AuthConfirmResponse(String jmessage) {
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
        // Builds a fresh AuthConfirmResponse from new text; it does not change this one.
        return new AuthConfirmResponse(response);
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
