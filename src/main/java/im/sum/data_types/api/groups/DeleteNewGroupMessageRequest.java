/*
 * Builds a request to remove a group-chat message identified by its database id, stored under
 * "DBid". It keeps the base request's shape but sends action "GroupChats" and subaction
 * "DeleteNew".
 */
package im.sum.data_types.api.groups;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.DeleteNewRequest;

import org.json.JSONException;

public class DeleteNewGroupMessageRequest extends DeleteNewRequest {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "DeleteNew";

    public DeleteNewGroupMessageRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is sent as a string; a null Integer goes through String.valueOf(Object) and becomes
     * the text "null".
     */
    @Override
    public void setMessageID(Integer DBid) {
        try {
            jmessage.put(Struct.MESSAGE_ID, String.valueOf(DBid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no "id" key has been set, because the lookup error is swallowed.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }
        return id;
    }

    /**
     * No response object is built for this request; callers receive null from this method.
     */
    @Override
    public AbstractJMessage parseResponse(String message) {
        return null;
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String MESSAGE_ID = "DBid";
        public static String ID = "id";
    }
}
