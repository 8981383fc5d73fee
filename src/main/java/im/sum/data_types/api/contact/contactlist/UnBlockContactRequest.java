/*
 * Builds an outgoing contact-list Unblock message whose constructor sets only the action and
 * subaction fields. parseResponse pairs it with UnBlockContactResponse, so the reply text is read
 * through that type.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class UnBlockContactRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Unblock";

    public UnBlockContactRequest() {
        super();
        // A JSONException from either put is printed, not rethrown, so construction still succeeds
        // with whichever fields were written.
        try {
            jmessage.put(UnBlockContactRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(UnBlockContactRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than throwing when no readable "id" is present.
     */
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(UnBlockContactRequest.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new UnBlockContactResponse(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String CONTACT_LOGIN = "unblock";
        public static String ID = "id";
    }
}
