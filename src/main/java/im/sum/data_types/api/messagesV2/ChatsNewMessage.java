/*
 * Parses an incoming chat message. parseResponse reads the JSON, copies fields from its "data"
 * object into plain fields, and marks the message as group or direct depending on whether "roomid"
 * is present. The getters then serve those fields. getMessage substitutes a localized placeholder
 * for deleted messages and unescapes JSON escapes, and getDateTime passes the stored time through
 * Utils.setCurrentTimeZone. getData and setData read and write the raw "data" entry through
 * MessageData.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsNewMessage extends AbstractJMessage {

    /**
     * jChatsNewMessage is a second parse of the same text kept alongside jmessage, and jData is
     * its "data" object.
     */
    private JSONObject jChatsNewMessage,jData;
    private String sender, receiver,message,type,filename,filedestination,filesize,dateTime;
    private boolean encrypted, isGroup;
    private Integer id;

    public ChatsNewMessage() {
        this.jChatsNewMessage = new JSONObject();
    }

    public static ChatsNewMessage valueOf(String message) {
        // Returns null when the text lacks any required field, because parseResponse returns null
        // on failure.
        return new ChatsNewMessage().parseResponse(message);
    }

    public MessageData getData() {
        MessageData userData = null;
        try {
            // Reads "data" as a string and rebuilds a MessageData from it. Any failure, including
            // a missing key, yields null.
            userData = new MessageData(jmessage.getString("data"));
        } catch (Exception e) {}
        return userData;
    }

    public void setData(MessageData messData) {
        try {
            jmessage.put("data", messData.getJSONObject());
        } catch (Exception e) {}
    }

    @Override
    public String getID() {
        String s = null;
        try {
            s = jmessage.getString("id");
        } catch (JSONException e) {
        }
        return s;
    }

    @Override
    public ChatsNewMessage parseResponse(String data) {
        // The required keys are "message", "sender", "type", "encrypted", "datetime", "id", and
        // either "roomid" or "reciever". A missing key or a non-numeric id throws, is logged, and
        // makes the method return null, but fields set before the failure stay on this instance.
        try{
            jmessage = new JSONObject(data);
            jChatsNewMessage = new JSONObject(data);
            jData = jChatsNewMessage.getJSONObject("data");
            setMessage(jData.getString("message"));
            // "roomid" takes priority: when present it becomes the receiver and the message is
            // treated as a group message. Otherwise the "reciever" key is used.
            if(jData.has("roomid")) {
                setReceiver(jData.getString("roomid"));
                setIsGroup(true);
                Log.d("groupMess", "roomid1 "+receiver);
            } else {
                setReceiver(jData.getString("reciever"));
                setIsGroup(false);
                Log.d("groupMess", "receiver1 "+receiver);
            }
            setSender(jData.getString("sender"));
            setType(jData.getString("type"));
            // Only the exact text "true" marks the message as encrypted. Any other value, such as
            // "1" or "TRUE", gives false.
            setEncrypted(jData.getString("encrypted").contentEquals("true"));
            // File fields are optional and stay null when absent.
            if(jData.has("filename")) setFilename(jData.getString("filename"));
            if(jData.has("filesize")) setFilesize(jData.getString("filesize"));
            if(jData.has("filedestination")) setFiledestination(jData.getString("filedestination"));
            setDateTime(jData.getString("datetime"));
            // For example, "id":"57" gives 57, while "abc" throws NumberFormatException, which is
            // caught below.
            setId(Integer.valueOf(jData.getString("id")));
        } catch (Exception e) {
            Log.d("groupMess", "catch " + e.getMessage());
            return null;
        }
        return this;
    }


    public String getMessage() {
        if(getData().isMessageNull()) {
            // The placeholder overwrites the stored message field, so later calls keep returning
            // it.
            message = SUMApplication.app().getResources().getString(R.string.message_deleted_text);
        }
        return StringEscapeUtils.unescapeJson(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public void setFilename(String filename) { this.filename = filename; }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public void setFiledestination(String filedestination) {
        this.filedestination = filedestination;
    }

    public String getDateTime() {
        return Utils.setCurrentTimeZone(dateTime);
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
