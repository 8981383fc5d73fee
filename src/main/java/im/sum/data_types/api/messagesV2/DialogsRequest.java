/*
 * Builds the "Chats"/"Dialogs" request that asks for the conversation list; it needs no parameters
 * beyond action and subaction. parseResponse turns the server reply into a DialogsResponse, which
 * unpacks each dialog entry into a MessageData.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DialogsRequest extends AbstractJMessage{

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "Dialogs";

    public DialogsRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than throwing when the message has no id key.
     */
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
        return new DialogsResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
    }
}
