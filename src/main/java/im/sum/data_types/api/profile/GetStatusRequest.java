/*
 * Builds a Profile/GetStatus request and maps its reply text to a GetStatusResponse. The
 * constructor sets only action and subaction, and a JSONException there is dropped.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetStatusRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "GetStatus";

    public GetStatusRequest() {
        super();
        try {
            jmessage.put(GetStatusRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetStatusRequest.Struct.SUBACTION, SUBACTION_VALUE);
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
        return new GetStatusResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
