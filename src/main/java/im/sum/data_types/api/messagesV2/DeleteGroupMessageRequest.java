/*
 * Builds the request that deletes one message from a group chat. The constructor presets action
 * "GroupChats" and subaction "Delete", setDbID and setRoomID fill "DBid" and "roomid", and
 * parseResponse maps the reply to DeleteGroupMessageResponse. Each setter overwrites the key it
 * writes.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteGroupMessageRequest extends AbstractJMessage {

   private final String ACTION_VALUE = "GroupChats";

    public DeleteGroupMessageRequest() {
        try {
            jmessage.put(DeleteGroupMessageRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(DeleteGroupMessageRequest.Struct.SUBACTION, "Delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is sent as text, so 42 becomes "42". A null Integer becomes the string "null" through
     * String.valueOf(Object).
     */
    public void setDbID(Integer bdID) {
        try {
            jmessage.put(Struct.DB_ID, String.valueOf(bdID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRoomID(String contact) {
        try {
            jmessage.put(Struct.ROOM_ID, contact);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        String s = null;
        try {
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String s) {
        return new DeleteGroupMessageResponse(s);
    }

    /**
     * Parameters type:
     * String
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String ROOM_ID = "roomid";
        public static String DB_ID = "DBid";
    }

}
