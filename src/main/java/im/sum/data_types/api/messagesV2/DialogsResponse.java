/*
 * Parses the server's dialog list, whose data object maps an entry key to the JSON text of one
 * message. The string constructor lets AbstractJMessage load the reply, then copies the result of
 * getMessages into the messages field once. Later getMessages calls rebuild a fresh list from
 * jmessage each time, while isSuccess and getID read the status and id fields directly.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogsResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "Dialogs";
    private final String SUCCESS = "Success";

    /**
     * Filled only during construction; nothing here refreshes it if jmessage changes afterward.
     */
    List<MessageData> messages = new ArrayList<>();

    public DialogsResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DialogsResponse(String jmessage) {
        super(jmessage);
        // getMessages here falls back to an empty list, so an unparsable reply simply leaves
        // messages empty.
        if (getMessages() != null) {
            messages.addAll(getMessages());
        }
    }

    @Override
    public boolean isSuccess() {
        try {
            return jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            return false;
        }
    }

    public List<MessageData> getMessages() {

        // Going through a HashMap drops duplicate keys and gives the list no defined order, so
        // callers must sort if order matters. Any failure, such as a missing data object, discards
        // partial work and returns an empty list.
        try {
            Map<String, MessageData> messagesMap = new HashMap<String, MessageData>();

            JSONObject jdata = jmessage.getJSONObject(Struct.DATA);
            JSONArray names = jdata.names();
            for (int i = 0; i < names.length(); i++) {
                String messageID = names.getString(i);
                MessageData messageData = new MessageData(jdata.getString(messageID));
                messagesMap.put(messageID, messageData);
            }
            return new ArrayList<>(messagesMap.values());
        } catch (Exception e) {
            return new ArrayList<>();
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
        return new GetDataResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String STATUS = "status";
        public static String DATA = "data";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
