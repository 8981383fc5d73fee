/*
 * Builds an outgoing contact-list SetPolicy message. The constructor sets the action and
 * subaction, and setContactName stores the given name under the "policy" key. setPolicy nests the
 * Policy's JSON object under "data", and parseResponse maps the reply text to a SetPolicyResponse.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetPolicyRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "SetPolicy";

    public SetPolicyRequest() {
        super();
        try {
            jmessage.put(SetPolicyRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SetPolicyRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setContactName(final String name) {
        try {
            jmessage.put(SetPolicyRequest.Struct.POLICY, name);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Only JSONException is caught here, so a null policy fails with NullPointerException before
     * anything is stored; a later call replaces the earlier "data".
     */
    public void setPolicy(final Policy policy) {
        try {
            jmessage.put(SetPolicyRequest.Struct.DATA, policy.getJSONObject());
        } catch (JSONException ignore) {
        }
    }

    /**
     * Gives null instead of throwing when "id" is absent or unreadable.
     */
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(SetPolicyRequest.Struct.ID);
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
        public static String POLICY = "policy";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
