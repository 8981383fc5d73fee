/*
 * Reuses the group send-data request to build a "GroupChats"/"Edit" request. The parent
 * constructor lays down the send defaults, then this constructor overwrites action and subaction
 * and drops the filename. Callers add the new content with setData, the room with setRoomId and
 * the stored message's database id with setBdID. The reply is parsed as a SendDataResponse, the
 * same type used for a plain send.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataResponse;

import org.json.JSONException;

public class EditMessageGroupsRequest extends SendDataGroupsRequest {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Edit";

    /**
     * Order matters: super() first writes subaction "SendData" and filename "null", so the puts
     * below must follow it to replace the subaction and delete the filename key. The three setters
     * repeat values the parent already wrote.
     */
    public EditMessageGroupsRequest() {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
            setEncrypted(false);
            setHidden(false);
            setType("message");
            jmessage.remove("filename");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setData(SendDataGroups data) {
        try {
            jmessage.put("data", data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRoomId(String roomid) {
        try {
            jmessage.put("roomid", roomid);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        try {
            jmessage.put("hidden", Boolean.toString(hidden));
        } catch (Exception ignored) {

        }
    }

    /**
     * Stored under "DBid" as text; the Integer overload routes here, so a null Integer arrives as
     * "null".
     */
    public void setBdID(String id) {

        try {
            jmessage.put("DBid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBdID(Integer id) {
        this.setBdID(String.valueOf(id));
    }

    @Override
    public void setType(String type) {
        try {
            jmessage.put("type", type);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        try {
            jmessage.put("encrypted", Boolean.toString(encrypted));
        } catch (Exception ignored) {

        }
    }

    /**
     * Unlike the constructor, this writes a filename back into the edit request when called.
     */
    @Override
    public void setFileName(String fileName) {
        try {
            jmessage.put("filename", fileName);
        } catch (Exception e) {
            //ignore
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
