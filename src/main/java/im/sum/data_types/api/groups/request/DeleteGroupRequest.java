/*
 * Builds the "GroupChats"/"Delete" request. The constructor fixes action and subaction, setRoomID
 * adds the target room under "roomid", and parseResponse turns the server's reply into a
 * DeleteGroupResponse. The constructor never sets a room, so setRoomID has to be called for one to
 * be sent.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.DeleteGroupResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteGroupRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Delete";

    public DeleteGroupRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Calling this again replaces the earlier room id, since a JSON put overwrites the key; a
     * failure is printed, not thrown.
     */
    public void setRoomID(String roomid) {
        try {
            jmessage.put(Struct.ROOM_ID, roomid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null until the message carries an "id".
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
        return new DeleteGroupResponse(message);
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String ROOM_ID = "roomid";

    }
}
