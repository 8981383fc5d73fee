/*
 * Represents the reply to a contact history deletion. The string constructor parses the server
 * text, while the no-argument constructor presets action and subaction for a locally built
 * message. isSuccess checks "status" for exactly "Success", and getID returns "id" or null.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteHistoryResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Delete";
    private final String SUCCESS = "Success";


    public DeleteHistoryResponse() {
        try {
            jmessage.put(DeleteHistoryResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(DeleteHistoryResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing errors are absorbed by the parent constructor, leaving an empty message.
     */
    public DeleteHistoryResponse(String jmessage) {
        super(jmessage);
    }


    @Override
    public boolean isSuccess() {
        boolean b = false;
        try {
            b = jmessage.getString(DeleteHistoryResponse.Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return b;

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
        public static String STATUS = "status";
    }

}
