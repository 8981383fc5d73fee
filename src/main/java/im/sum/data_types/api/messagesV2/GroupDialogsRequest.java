/*
 * Builds the "GroupChats"/"Dialogs" request for the list of group conversations. It takes no
 * parameters, and parseResponse wraps the reply in a GroupDialogsResponse.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GroupDialogsRequest extends AbstractJMessage{

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Dialogs";

    public GroupDialogsRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads id from the inherited jmessage, returning null instead of throwing when the key is
     * missing.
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
        return new GroupDialogsResponse(responseJson);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
    }
}
