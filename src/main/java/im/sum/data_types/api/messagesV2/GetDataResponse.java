/*
 * Parses a message history reply whose data object maps entry keys to the JSON text of single
 * messages. Both constructors let AbstractJMessage load the reply, then build the
 * key-to-MessageData map once, counting file entries and rewriting one fixed system notice along
 * the way. The encrypted flag comes from the matching GetDataRequest. countMessages must run
 * before getMessagesCount or getEncryptedMessagesCount, which otherwise return zero.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDataResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "GetData";
    private final String SUCCESS = "Success";
    private final String PERIOD = "period";

    /**
     * Built once in the constructor; getMapMessages returns this same map, so changes made through
     * it persist.
     */
    private Map<String, MessageData> messagesMap;
    private boolean isEncrypted;

    private int messageCount;
    private int encryptedMessageCount;
    private int fileCount;

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public int getFileCount() {
        return fileCount;
    }


    @Deprecated
    public GetDataResponse(String jmessage) {
        super(jmessage);
        messagesMap = messageDataMap();
    }

    public GetDataResponse(String jmessage, boolean isEncrypted) {
        super(jmessage);
        this.isEncrypted = isEncrypted;
        messagesMap = messageDataMap();
    }

    @Override
    public boolean isSuccess() {
        try {
            return jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException e) {
            return false;
        }
    }

    public Map<String, MessageData> getMapMessages() {
        return messagesMap;
    }

    /**
     * Entries are keyed by their data key, so the map keeps the server's ids. A message whose
     * sender is a fixed lowercase service name and whose text is the marker upd_01 gets the
     * localized update notice from StaticData instead. Any exception while reading an entry
     * abandons the loop and returns an empty map.
     */
    private Map<String, MessageData> messageDataMap() {
        try {
            JSONObject jdata = jmessage.getJSONObject("data");
            JSONArray names = jdata.names();
            Map<String, MessageData> messagesMap = new HashMap<>(names.length());
            for (int i = 0; i < names.length(); i++) {
                String messageID = names.getString(i);
                MessageData messageData = new MessageData(jdata.getString(messageID));
                if ("file".equals(messageData.getType())){
                    fileCount++;
                }
                if ("SafeUM".toLowerCase().contentEquals(messageData.getSender()) && "upd_01".contentEquals(messageData.getMessage())){
                    messageData.setMessage(StaticData.needToUpdateTextMessage);
                }
                messagesMap.put(messageID, messageData);
            }
            return messagesMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Counters are reset first so repeated calls do not add up. An entry counts as encrypted only
     * when both this response and the entry are flagged; with isEncrypted false, three encrypted
     * entries give messageCount 3 and encryptedMessageCount 0. An entry without an encrypted key
     * stops the count there, keeping what was counted so far.
     */
    public void countMessages() {
        messageCount = 0;
        encryptedMessageCount = 0;
        try {
            JSONObject jdata = jmessage.getJSONObject("data");
            JSONArray names = jdata.names();

            for (int i = 0; i < names.length(); i++) {
                String messageID = names.getString(i);

                boolean isMessEncrypted = jdata.getJSONObject(messageID).getBoolean("encrypted");
                if (isEncrypted && isMessEncrypted) {
                    encryptedMessageCount++;
                } else {
                    messageCount++;
                }

            }
        } catch (Exception ignore) {}
    }

    public int getMessagesCount() {
        return messageCount;
    }
    public int getEncryptedMessagesCount(){
        return encryptedMessageCount;
    }

    public String getPeriod() {
        try {
            return jmessage.getString(PERIOD);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getID() {
        try {
            return jmessage.getString("id");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Compares the textual form of the data field with {}, so an empty data object reads as empty;
     * a missing data key yields false.
     */
    public boolean isDataEmpty() {
        try {
            return jmessage.getString("data").equalsIgnoreCase("{}");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String responseJson) {
        Log.d("testMessage", "parceResponce");
        return new GetDataResponse(responseJson, isEncrypted);
    }
}
