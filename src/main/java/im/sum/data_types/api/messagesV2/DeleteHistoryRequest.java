/*
 * Builds the request that clears the chat history with a single contact. It presets action "Chats"
 * and subaction "DeleteHistory", setContact fills "contact", and replies are parsed as
 * DeleteHistoryResponse. getID reads "id" and returns null when it is absent.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteHistoryRequest extends AbstractJMessage {
    public DeleteHistoryRequest() {
        try {
            jmessage.put(DeleteHistoryRequest.Struct.ACTION, "Chats");
            jmessage.put(DeleteHistoryRequest.Struct.SUBACTION, "DeleteHistory");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A later call replaces the stored contact, because put overwrites the existing key.
     */
    public void setContact(String contact) {
        try {
            jmessage.put(Struct.CONTACT, contact);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        String s = null;
        try {
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String s) {
        return new DeleteHistoryResponse(s);
    }

    /**
     * Parameters type:
     * String
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String CONTACT = "contact";
        public static String ENCRYPTED = "encrypted";
    }

}
