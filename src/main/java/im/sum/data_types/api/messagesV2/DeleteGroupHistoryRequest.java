/*
 * Builds the request that clears a group chat's history. The constructor presets action
 * "GroupChats" and subaction "DeleteHistory", setRoomID names the room, and parseResponse wraps
 * the reply as DeleteGroupHistoryResponse. getID returns the "id" field, or null when it was never
 * stored.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteGroupHistoryRequest extends AbstractJMessage {

    public DeleteGroupHistoryRequest() {
        try {
            jmessage.put(DeleteGroupHistoryRequest.Struct.ACTION, "GroupChats");
            jmessage.put(DeleteGroupHistoryRequest.Struct.SUBACTION, "DeleteHistory");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value under "roomid" whatever the parameter is called. A second call replaces the
     * first value.
     */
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
        return new DeleteGroupHistoryResponse(s);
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
        public static String ENCRYPTED = "encrypted";
    }

}
