/*
 * Models the server reply to a chat message deletion, keyed under action "Chats" and subaction
 * "Delete". The no-argument constructor builds a message carrying only those two keys. The string
 * constructor hands raw response JSON to AbstractJMessage, and isSuccess and getID then read
 * fields from the inherited jmessage.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteMessageResponse extends AbstractJMessage{

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "Delete";
    private final String SUCCESS = "Success";

    public DeleteMessageResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DeleteMessageResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * Success requires status to equal "Success" exactly, case included; a missing status yields
     * false rather than an exception.
     */
    @Override
    public boolean isSuccess() {
        try {
            return jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            return false;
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
        return new DeleteMessageResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
        public static String STATUS = "status";

        public static String CONTACT = "contact";
        public static String DB_ID = "DBid";
    }
}
