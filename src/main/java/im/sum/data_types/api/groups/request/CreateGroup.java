/*
 * Builds the "GroupChats"/"Create" request in one step from a room name and an ordered member
 * list, with encryption off by default. The server's reply string is parsed into a
 * CreateGroupResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.CreateGroupResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import java.util.List;

import org.json.JSONException;

public class CreateGroup extends AbstractJMessage {
    private int pCount = 1;
    private String strpattern = "";

    /**
     * Members become numbered keys in list order, starting at p1: for ["x","y"] the message gets
     * p1=x and p2=y. The encrypted flag is sent as the string "false", not as a JSON boolean. A
     * failure part way through skips the keys that follow it.
     */
    public CreateGroup(String roomName, List<String> groupOpponents) {

        try {
            jmessage.put(Struct.ACTION, "GroupChats");
            jmessage.put(Struct.SUBACTION, "Create");
            jmessage.put("encrypted", "false");

            for (int i = 0; i < groupOpponents.size(); i++) {
                jmessage.put("p" + (i + 1), groupOpponents.get(i));
            }

            jmessage.put("roomname", roomName);
        } catch (JSONException ignored) {
            //TODO proper error handling
        }
    }

    /**
     * Replaces the constructor's default with the text "true" or "false".
     */
    public void setEncrypted(boolean encrypted) {
        try {
            jmessage.put("encrypted", String.valueOf(encrypted));
        } catch (Exception ignored) {

        }
    }

    /**
     * Null until the message carries an "id".
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            //could not retrieve correct id
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new CreateGroupResponse(message);
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
