/*
 * Builds the "GroupChats"/"GetGroups" request, which carries only action and subaction, and parses
 * the reply into a GetGroupChatsResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetGroupChatsRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "GetGroups";

    public GetGroupChatsRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless the message holds an "id".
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
        return new GetGroupChatsResponse(message);
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ROOM_ID = "roomid";
        public static String PERIOD = "period";
        public static String ID = "id";
    }
}
