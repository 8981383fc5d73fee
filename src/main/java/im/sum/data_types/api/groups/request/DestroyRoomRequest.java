/*
 * Builds the "GroupChats"/"Destroy" request for one room, set through setRoomID, and parses the
 * reply into a DestroyRoomResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.DestroyRoomResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DestroyRoomRequest extends AbstractJMessage {

    public DestroyRoomRequest() {
        try {
            jmessage.put("action", "GroupChats");
            jmessage.put("subaction", "Destroy");
        } catch (JSONException e) {
            //TODO proper error handling
        }
    }

    /**
     * Uses the same "roomid" key as the other group requests; a second call overwrites the first
     * value.
     */
    public void setRoomID(String id) {
        try {
            jmessage.put("roomid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no "id" is present.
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
        return new DestroyRoomResponse(message);
    }

}
