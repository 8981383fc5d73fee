/*
 * Wraps the reply to a SetPolicy request held in the jmessage JSON object. getID overrides the
 * inherited accessor to read the "id" key, and parseResponse re-wraps raw text as the same type.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetPolicyResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "SetPolicy";
    private final String SUCCESS = "Success";

    public SetPolicyResponse(final String jmessage) {
        super(jmessage);
    }

    @Override
	public String getID() {
        String id = null;
        try {
            id = jmessage.getString(SetPolicyResponse.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new SetPolicyResponse(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
