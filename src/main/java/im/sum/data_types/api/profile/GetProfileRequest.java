/*
 * Builds a Profile/Get request whose reply is parsed as a GetProfileResponse. The constructor sets
 * only action and subaction and ignores a JSONException.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetProfileRequest extends AbstractJMessage {

    public GetProfileRequest() {
        try {
            jmessage.put(Struct.ACTION, "Profile");
            jmessage.put(Struct.SUBACTION, "Get");
        } catch (JSONException e) {
        }
    }

    /**
     * Returns "id", or null when the request has none.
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
        return new GetProfileResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
