/*
 * Builds the "GroupChats"/"Leave" request. Action and subaction are set on construction, the room
 * comes from setRoomID under "roomid", and the reply becomes a LeaveGroupResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.LeaveGroupResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class LeaveGroupRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Leave";

    public LeaveGroupRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A JSON put replaces any earlier room id; a failure is printed, not thrown.
     */
    public void setRoomID(String roomid) {
        try {
            jmessage.put(Struct.ROOM_ID, roomid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the message has no "id".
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

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new LeaveGroupResponse(message);
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String ROOM_ID = "roomid";

    }
}
