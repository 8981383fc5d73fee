/*
 * Builds a "Chats"/"Edit" request that replaces the content of a stored message. Callers set the
 * database id with setBdID and the new content with setData. The server's reply is parsed into a
 * SendDataResponse.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class EditMessageRequest extends AbstractJMessage{

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "Edit";

    public EditMessageRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id goes out as text under DBid, so 42 is sent as "42" and a null id as the string
     * "null".
     */
    public void setBdID(Integer DBid) {
        try {
            jmessage.put(Struct.DB_ID, String.valueOf(DBid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the data field back as text and builds a new SendData from it; returns null when
     * setData has not been called.
     */
    public SendData getData() {
        try {
            return new SendData(jmessage.getString(Struct.DATA));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setData(SendData data) {
        try {
            jmessage.put(Struct.DATA, data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String responseJson) {
        return new SendDataResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
        public static String DB_ID = "DBid";
        public static String RECEIVER = "reciever";
        public static String DATA = "data";
    }
}
