/*
 * Wraps one chat message as a JSONObject and exposes typed getters and setters over its keys, such
 * as sender, reciever, type, file fields, roomid and datetime. Getters return null, false or -1
 * when a key is missing instead of throwing. DELETED is read from application resources when the
 * class loads and replaces absent or removed message bodies. getChatsNewMessage copies the fields
 * into a ChatsNewMessage for the rest of the app.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.store.SUMApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageData {

    private JSONObject jmessage;
    // localized "message deleted" text resource
    public static final String DELETED = SUMApplication.app().getResources().getString(R.string.message_deleted_text);

    public MessageData() {
        jmessage = new JSONObject();
    }

    /**
     * If messData is not valid JSON, the exception is swallowed and jmessage is left null.
     */
    public MessageData(String messData) {
        try {
            jmessage = new JSONObject(messData);
        } catch (JSONException ignored) { }
    }

    /**
     * Stores the flag as the text "true" or "false"; isEncrypted still reads it back because
     * JSONObject.getBoolean accepts those strings.
     */
    public void setEncrypted(Boolean isEncrypted) {
        try {
            jmessage.put("encrypted", isEncrypted.toString());
        } catch (JSONException ignored) { }
    }

    public String getDateTime() {
        try {
            return Utils.setCurrentTimeZone(jmessage.getString("datetime"));
        } catch (JSONException e) {
            return null;
        }
    }

    public Boolean isEncrypted() {
        try {
            return jmessage.getBoolean("encrypted");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getFileDestination() {
        try {
            return jmessage.getString("filedestination");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getFileName() {
        try {
            return jmessage.getString("filename");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns -1 when filesize is missing; getChatsNewMessage passes that on as the text "-1".
     */
    public int getFileSize() {
        try {
            return Integer.parseInt(jmessage.getString("filesize"));
        } catch (JSONException e) {
            return -1;
        }
    }

    public String getKey() {
        try {
            return jmessage.getString("key");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * JSON escape sequences are undone on read, so a stored backslash-n becomes a real line break;
     * setMessage stores its argument as given.
     */
    public String getMessage() {
        try {
            return StringEscapeUtils.unescapeJson(jmessage.getString("message"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setMessage(String message) {
        try {
            jmessage.put("message", message);
        } catch (JSONException ignored) {}

    }

    /**
     * Falls back to DELETED whenever isMessageNull holds: a missing message, the literal text
     * "null" in any case, or text already equal to DELETED.
     */
    public String getNotNullMessage() {
        String message = getMessage();
        return (message != null && isMessageNull() == false) ? message : DELETED;
    }

    public String getReceiver() {
        try {
            return jmessage.getString("reciever");
        } catch (JSONException e) {
            return null;
        }
    }

    public void setReceiver(String receiver) {
        try {
            jmessage.put("reciever", receiver);
        } catch (JSONException ignored) { }
    }

    public String getSender() {
        try {
            return jmessage.getString("sender");
        } catch (JSONException e) {
            return null;
        }
    }

    public void setSender(String sender) {
        try {
            jmessage.put("sender", sender);
        } catch (JSONException ignored) { }
    }

    public boolean isEdited() {
        try {
            return jmessage.getBoolean("edited");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getType() {
        try {
            return jmessage.getString("type");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The id is stored as text and converted on read, so "15" gives 15; a missing id gives null.
     */
    public Integer getID() {
        try {
            return Integer.valueOf(jmessage.getString("id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setID(String ID) {
        try {
            jmessage.put("id", ID);
        } catch (JSONException ignored) { }
    }

    /**
     * Group messages are recognised only by the presence of a roomid key, whatever its value.
     */
    public boolean isGroupData(){
        return jmessage.has("roomid");
    }

    @Override
    public String toString() {
        return jmessage.toString();
    }

    /**
     * Returns the backing object itself, so changes made through it show up in every later getter
     * call.
     */
    public JSONObject getJSONObject() {
        return jmessage;
    }

    public String getRoomID() {
        try {
            return jmessage.getString("roomid");
        } catch (JSONException e) {
            return null;
        }
    }

    public void setRoomID(String roomID) {
        try {
            jmessage.put("roomid", roomID);
        } catch (JSONException ignored) { }
    }

    public boolean isMessageNull(){
        String message = getMessage();
        return (message == null || message.equalsIgnoreCase("null") || message.equalsIgnoreCase(DELETED));
    }

    /**
     * Besides the copied fields, the ChatsNewMessage keeps a reference to this MessageData via
     * setData. The receiver depends on the message kind: with roomid "r7" present the receiver is
     * "r7", otherwise the reciever value is used.
     */
    public ChatsNewMessage getChatsNewMessage() {
        ChatsNewMessage chatsNewMessage = new ChatsNewMessage();
        chatsNewMessage.setMessage(getMessage());
        chatsNewMessage.setData(this);
        chatsNewMessage.setIsGroup(isGroupData());
        chatsNewMessage.setSender(getSender());
        chatsNewMessage.setType(getType());
        chatsNewMessage.setEncrypted(isEncrypted());
        chatsNewMessage.setFilename(getFileName());
        chatsNewMessage.setFilesize(String.valueOf(getFileSize()));
        chatsNewMessage.setFiledestination(getFileDestination());
        chatsNewMessage.setDateTime(getDateTime());
        chatsNewMessage.setId(getID());
        if (isGroupData()) {
            chatsNewMessage.setReceiver(getRoomID());
        } else {
            chatsNewMessage.setReceiver(getReceiver());
        }

        return chatsNewMessage;
    }
}
