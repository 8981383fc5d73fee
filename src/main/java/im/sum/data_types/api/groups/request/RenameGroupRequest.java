/*
 * Builds the "GroupChats"/"Rename" request. The constructor fixes action and subaction, setRoomID
 * and setRoomName add the target room and its new name, and parseResponse wraps the reply in a
 * RenameGroupResponse. The two setters may be called in either order, since each writes its own
 * key.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.RenameGroupResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class RenameGroupRequest extends AbstractJMessage {

    public RenameGroupRequest() {

        try {
            jmessage.put("action", "GroupChats");
            jmessage.put("subaction", "Rename");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setRoomName(String roomName) {
        try {
            jmessage.put("roomname", roomName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRoomID(String roomid) {
        try {
            jmessage.put("roomid", roomid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when no "id" is present.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException e) {
            //could not retrieve correct id
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new RenameGroupResponse(message);
    }
}
