/*
 * Wraps the server's reply to an Unblock request, held in the inherited jmessage JSON object.
 * getID reads its "id" key, and parseResponse turns raw text into another UnBlockContactResponse.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class UnBlockContactResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Unblock";
    private final String SUCCESS = "Success";

    public UnBlockContactResponse(final String jmessage) {
        super(jmessage);
    }

    /**
     * Returns null rather than throwing when the reply carries no readable "id" value.
     */
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(UnBlockContactResponse.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new UnBlockContactResponse(jmessage);
    }

    /**
     * Key names for the reply; of these, the methods in this class read only ID.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String STATUS = "status";
        public static String COMMENT = "comment";

        public static String ID = "id";
    }
}
