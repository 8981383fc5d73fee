/*
 * Builds the request that deletes a single message from a direct chat. The constructor presets
 * action "Chats" and subaction "Delete", setDbID and setContact fill "DBid" and "contact", and
 * parseResponse maps the reply to DeleteMessageResponse. Setters can be called in any order, and
 * repeating one overwrites its key.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteMessageRequest extends AbstractJMessage {

   private final String ACTION_VALUE = "Chats";
   private final String SUBACTION_VALUE = "Delete";

    public DeleteMessageRequest() {
        try {
            jmessage.put(DeleteMessageRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(DeleteMessageRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The database id is sent as text, so 42 becomes "DBid":"42". A null Integer becomes the
     * string "null" through String.valueOf(Object).
     */
    public void setDbID(Integer bdID) {
        try {
            jmessage.put(Struct.DB_ID, String.valueOf(bdID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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
        return new DeleteMessageResponse(s);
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
        public static String DB_ID = "DBid";
    }

}
