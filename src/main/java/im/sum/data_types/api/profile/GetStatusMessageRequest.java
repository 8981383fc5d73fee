/*
 * Builds a Profile/GetStatusMessage request and maps its reply text to a GetStatusMessageResponse.
 * The constructor sets only action and subaction, and a JSONException there is ignored.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetStatusMessageRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "GetStatusMessage";

    public GetStatusMessageRequest() {
        super();
        try {
            jmessage.put(GetStatusMessageRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetStatusMessageRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    /**
     * Returns "id", or null when the request carries none.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetStatusMessageResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
