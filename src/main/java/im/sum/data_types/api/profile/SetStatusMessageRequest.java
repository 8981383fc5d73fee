/*
 * Builds a request JSON with action and subaction preset. parseResponse turns the reply text into
 * a SetStatusMessageResponse, which links this request to its answer type.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetStatusMessageRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetStatusMessage";

    public SetStatusMessageRequest() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException ignored) {}
    }
   
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {}
        return id;
    }
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        // Returns a new response object built from the raw reply rather than this request, so
        // reply fields such as status are read through SetStatusMessageResponse.
        return new SetStatusMessageResponse(response);
    }


    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUSMESSAGE = "statusmessage";
        public static String ID = "id";
    }
}
