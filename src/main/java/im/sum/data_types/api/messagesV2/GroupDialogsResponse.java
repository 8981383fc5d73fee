/*
 * Parses the group dialog list reply, whose data object maps entry keys to the JSON text of single
 * messages. The string constructor lets AbstractJMessage load the reply and copies getMessages
 * into the messages field once. getMapMessages and getMessages both rebuild their results from
 * jmessage on every call. They differ in failure handling: the map version skips bad entries one
 * at a time, while the list version gives up on the first.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDialogsResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Dialogs";
    private final String SUCCESS = "Success";

    List<MessageData> messages = new ArrayList<>();

    public GroupDialogsResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GroupDialogsResponse(String jmessage) {
        super(jmessage);
        // getMessages returns null on any failure, so this check leaves messages empty instead of
        // passing null to addAll.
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

    /**
     * Each entry is parsed in its own try, so an entry that throws is logged and skipped while the
     * rest are kept. Only a missing data object or key list returns null.
     */
    public Map<String, MessageData> getMapMessages() {

        try {
            Map<String, MessageData> messagesMap = new HashMap<String, MessageData>();

            JSONObject jdata = jmessage.getJSONObject(Struct.DATA);
            JSONArray names = jdata.names();
            for (int i = 0; i < names.length(); i++) {
                try {
                    String messageID = names.getString(i);
                    MessageData messageData = new MessageData(jdata.getString(messageID));
                    messagesMap.put(messageID, messageData);
                } catch (Exception e) {
                    Log.d("getMapMessages", "error: " + e.getMessage());

                }
            }
            return messagesMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A HashMap collapses duplicate keys and leaves the list unordered. Any exception, including
     * one from a single entry, returns null rather than a partial list.
     */
    public List<MessageData> getMessages() {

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
            return null;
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
        return new GroupDialogsResponse(responseJson);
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
