/*
 * Represents the reply to a group history deletion. The string constructor parses the reply, and
 * the no-argument constructor presets action and subaction for a locally built message. isSuccess
 * reports whether "status" is exactly "Success", and getID reads "id" and returns null when it is
 * absent.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteGroupHistoryResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Delete";
    private final String SUCCESS = "Success";


    public DeleteGroupHistoryResponse() {
        try {
            jmessage.put(DeleteGroupHistoryResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(DeleteGroupHistoryResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DeleteGroupHistoryResponse(String jmessage) {
        // Malformed text becomes an empty object in the parent constructor, so the checks below
        // all report failure.
        super(jmessage);
    }


    @Override
    public boolean isSuccess() {
        boolean b = false;
        try {
            b = jmessage.getString(DeleteGroupHistoryResponse.Struct.STATUS).equals(SUCCESS);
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
        return new DeleteGroupHistoryResponse(s);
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
