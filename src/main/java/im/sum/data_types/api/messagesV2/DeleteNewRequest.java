/*
 * Builds an outgoing "Chats"/"DeleteNew" request that names one message by its database id.
 * Callers construct it and then call setMessageID before sending; parseResponse builds no response
 * object for it.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteNewRequest extends AbstractJMessage{

    private final String ACTION_VALUE = "Chats";

    public DeleteNewRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, "DeleteNew");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is sent as text under the key DBid, so 17 becomes "17" and a null id becomes the
     * string "null". A JSON failure is only printed, and the request is left without the id.
     */
    public void setMessageID(Integer DBid) {
        try {
            jmessage.put(Struct.MESSAGE_ID, String.valueOf(DBid));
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
        return null;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String MESSAGE_ID = "DBid";
        public static String ID = "id";
    }
}
