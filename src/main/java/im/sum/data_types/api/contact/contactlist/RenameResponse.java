/*
 * Wraps the server's contact-list rename reply, held in the inherited jmessage JSON object, and
 * exposes its request id; parseResponse builds another RenameResponse from raw reply text, so
 * re-parsed replies keep the same accessors.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class RenameResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Rename";
    private final String SUCCESS = "Success";

    public RenameResponse(final String jmessage) {
        super(jmessage);
    }

    /**
     * Returns the "id" value, or null when reading it throws JSONException, for example when the
     * reply has no "id" key.
     */
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(RenameResponse.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new RenameResponse(jmessage);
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
