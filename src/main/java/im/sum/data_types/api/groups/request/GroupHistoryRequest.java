/*
 * Builds the "GroupChats"/"GetData" history request for one room and one period, and parses the
 * reply into a GroupHistoryResponse. The encryption flag is not sent in the request; it is kept
 * locally and handed to the response constructor. setEncrypted must therefore be called before
 * parseResponse for the reply to be read with the right setting.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.GroupHistoryResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GroupHistoryRequest extends AbstractJMessage {
    /**
     * Defaults to false; only parseResponse reads it.
     */
    private boolean isEncrypted;

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "GetData";

    public GroupHistoryRequest() {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is written under "roomid".
     */
    public void setContact(String receipent) {
        try {
            jmessage.put(Struct.ROOM_ID, receipent);
        } catch (JSONException ignored) {

        }
    }

    /**
     * The period string is sent as given, with no format check here.
     */
    public void setPeriod(String period) {
        try {
            jmessage.put(Struct.PERIOD, period);
        } catch (JSONException ignored) {

        }
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
            //could not retrieve correct id
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new GroupHistoryResponse(message, isEncrypted);
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ROOM_ID = "roomid";
        public static String PERIOD = "period";
        public static String ID = "id";
    }

}
