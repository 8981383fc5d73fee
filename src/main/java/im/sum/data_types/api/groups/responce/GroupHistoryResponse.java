/*
 * Holds one page of a group chat's message history. The constructor parses the data object into
 * MessageData entries keyed by message id, ties each entry to the reply's roomid and counts file
 * messages. countMessages makes a separate pass over the same data to split messages into
 * encrypted and plain counts. The getters for those two counts stay at zero until countMessages
 * has run.
 */
package im.sum.data_types.api.groups.responce;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupHistoryResponse extends AbstractJMessage {
    private  final String ACTION_VALUE = "GroupChats";
    private  final String SUBACTION_VALUE = "GetData";
    private  final String SUCCESS = "Success";
    private  final String ROOM_ID = "roomid";

    private Map<String, MessageData> messagesMap;

    private int fileCount;
    private boolean isEncrypted;
    private int encryptedMessageCount;
    private int messageCount;

    public GroupHistoryResponse(){
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the base class takes the text, action and subaction are written over whatever the
     * reply carried. The map is then built once here, so fileCount reflects this reply only.
     */
    public GroupHistoryResponse(String jmessage,boolean isEncrypted) {
        super(jmessage);
        try {
            this.jmessage.put("action", ACTION_VALUE);
            this.jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.isEncrypted = isEncrypted;
        messagesMap = messageDataMap();
    }

    public int getFileCount() {
        return fileCount;
    }

    @Override
    public boolean isSuccess() {
        boolean result = false;
        try {
            result = jmessage.getString("status").equals(SUCCESS);
        }catch (JSONException e){

        }
        return result;
    }

    public Map<String, MessageData> getMapMessages(){
        return messagesMap;
    }

    private Map<String, MessageData> messageDataMap(){
        Map<String, MessageData> messageDataMap;
        try{
            // Any failure, including a data object with no keys where names() gives null, is
            // caught below and leaves an empty map.
            JSONObject jdata = jmessage.getJSONObject("data");
            JSONArray requestedMessages = jdata.names();
            messageDataMap = new HashMap<>(requestedMessages.length());
            MessageData messageData;
            String key;
            for (int i = 0; i < requestedMessages.length(); i++) {

                key = requestedMessages.getString(i);

                // Each entry's value is read as text and handed to MessageData. The key then
                // becomes the message id, and the reply's roomid becomes both receiver and room.
                messageData = new MessageData(jdata.getString(key));
                messageData.setID(key);
                messageData.setReceiver(getRoomID());
                messageData.setRoomID(getRoomID());

                if("file".equals(messageData.getType())) fileCount++;
                messageDataMap.put(key, messageData);
            }
        }catch (Exception e){
            messageDataMap = new HashMap<>();
        }
        return messageDataMap;
    }

    public String getRoomID(){
        String roomID = null;
        try {
            roomID = jmessage.getString(ROOM_ID);
        }catch (Exception e){
        }
        return roomID;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString("id");
        }catch (JSONException e){

        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        Log.d("testMessage","parceResponce");
        // Carries this instance's encryption flag into the new response, because the flag is not
        // part of the reply text.
        return new GroupHistoryResponse(message, isEncrypted);
    }

    public boolean isDataEmpty(){
        boolean result = false;
        try {
            // This compares the field's text form with "{}", so any data containing entries gives
            // false, and a missing field also gives false.
            if (jmessage.getString("data").equalsIgnoreCase("{}")) result = true;
        }catch (JSONException e){

        }
        return result;
    }

    public String getPeriod(){
        String period = null;
        try {
            period = jmessage.getString("period");
        }catch (JSONException e){

        }
        return period;
    }

    /**
     * Both counts are reset first, so repeated calls do not accumulate.
     */
    public void countMessages(){
        messageCount = 0;
        encryptedMessageCount = 0;

        try{
            JSONObject jdata = jmessage.getJSONObject("data");
            JSONArray requestedMessages = jdata.names();
            for (int i = 0; i < requestedMessages.length(); i++)  {
                String key = requestedMessages.getString(i);
                boolean isMessEncrypted = jdata.getJSONObject(key).getBoolean("encrypted");
                // A message counts as encrypted only when this response is flagged encrypted as
                // well. For example, with the flag false, three encrypted messages give
                // messageCount 3 and encryptedMessageCount 0.
                if(isEncrypted && isMessEncrypted){
                    encryptedMessageCount ++;
                }else{
                    messageCount ++;
                }
            }
        }catch (Exception ignored){
        }
    }
    public int getEncryptedMessageCount(){
        return encryptedMessageCount;
    }

    public boolean isEncrypted(){
        return isEncrypted;
    }

    public int getMessagesCount(){
        return messageCount;
    }
}
