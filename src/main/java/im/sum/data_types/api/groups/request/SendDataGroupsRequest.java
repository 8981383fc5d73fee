/*
 * Builds the "GroupChats"/"SendData" request that carries a SendDataGroups payload to a room. The
 * constructor writes defaults for encrypted, filename, hidden and type, and the setters overwrite
 * them before sending. The reply is parsed as a SendDataResponse. Flags are sent as the strings
 * "true" or "false" rather than as JSON booleans, and the timestamp goes under "mid".
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataResponse;

import org.json.JSONException;

public class SendDataGroupsRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "SendData";

    /**
     * Defaults are encrypted "false", filename the text "null", hidden "false" and type "message".
     * These setters can be overridden, so a subclass's versions run here.
     */
    public SendDataGroupsRequest() {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
            setEncrypted(false);
            setFileName("null");
            setHidden(false);
            setType("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new request shares the other request's JSON object, so a put through either one is seen
     * by both.
     */
    public SendDataGroupsRequest(SendDataGroupsRequest request) {
        super();
        this.jmessage = request.jmessage;
    }

    /**
     * Stores the payload's current JSON object. SendDataGroups' fill methods replace that object
     * with a new one, so they must run before this call for their entries to be sent.
     */
    public void setData(SendDataGroups data) {
        try {
            jmessage.put("data", data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRoomId(String roomid) {
        try {
            jmessage.put("roomid", roomid);
        } catch (Exception e) {
            //ignore
        }
    }

    public void setHidden(boolean hidden) {
        try {
            jmessage.put("hidden", Boolean.toString(hidden));
        } catch (Exception ignored) {

        }
    }

    public void setType(String type) {
        try {
            jmessage.put("type", type);
        } catch (Exception e) {
            //ignore
        }
    }

    public void setEncrypted(boolean encrypted) {
        try {
            jmessage.put("encrypted", Boolean.toString(encrypted));
        } catch (Exception ignored) {

        }
    }

    public void setFileName(String fileName) {
        try {
            jmessage.put("filename", fileName);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Stored as a number under "mid", unlike the string-valued flags.
     */
    public void setTimestamp(long timestamp) {
        try {
            jmessage.put("mid", timestamp);
        } catch (Exception ignored) {

        }
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException ignored) {
            //could not retrieve correct id
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new SendDataResponse(message);
    }

}
