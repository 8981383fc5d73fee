/*
 * Wraps the reply to creating a group chat and keeps both the raw text and its parsed JSON.
 * Success is judged on the raw text, while connection errors and the new room id are read from the
 * parsed object.
 */
package im.sum.data_types.api.groups.responce;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupResponse extends AbstractJMessage {

    private String strpattern = "";
    public CreateGroupResponse(String answer) {
        strpattern=answer;
        // Text that is not valid JSON leaves an empty object, so the getters below give false or
        // null instead of throwing, while strpattern still holds the raw text.
        try {
            jmessage = new JSONObject(answer);
        } catch (JSONException e) {
            jmessage = new JSONObject();
        }
    }
    @Override
    public boolean isSuccess() {
        // This is a case-insensitive substring test over the whole reply, so a status of "SUCCESS"
        // passes, as does the word in any other field.
        return (strpattern.toUpperCase().contains("Success".toUpperCase()));
    }
    @Override
    public boolean isConnectionError() {
        boolean result = false;
        try {
            result = jmessage.get("status").equals("ConnectionError");
        }catch (JSONException e){
            return result;
        }
        return result;
    }
    @Override
    public String getID() {
        return null;
    }
    public String getRoomId(){
        String roomID = null;
        try {
            // The data field carries JSON as text, so it is parsed a second time before roomid is
            // read; any failure gives null.
            roomID = new JSONObject(jmessage.getString("data")).getString("roomid");
        }catch (JSONException e){
            return roomID;
        }
        return roomID;
    }
    @Override
    public AbstractJMessage parseResponse(String message) {
        return null;
    }
}
