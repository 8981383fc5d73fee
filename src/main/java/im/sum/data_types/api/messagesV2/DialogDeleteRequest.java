/*
 * Builds a "Chats"/"DialogHide" request that targets one conversation by contact name. Callers set
 * the contact with setContact after construction. The reply is parsed into a DialogsResponse, the
 * same type used for the dialog list.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DialogDeleteRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "DialogHide";

    public DialogDeleteRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The contact goes under the contact key of the inherited jmessage; a JSON error is only
     * printed, so the request can go out without a contact.
     */
    public void setContact(String contact) {
        try {
            jmessage.put(Struct.CONTACT, contact);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String responseJson) {
        return new DialogsResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String CONTACT = "contact";
        public static String ID = "id";
    }
}
