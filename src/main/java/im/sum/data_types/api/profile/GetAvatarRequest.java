/*
 * Builds a Profile/GetAvatar request. Its reply is parsed by parseResponse into a
 * GetAvatarResponse, whose getAvatar decodes the image. The constructor sets only action and
 * subaction, and any JSONException while doing so is dropped.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetAvatarRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "GetAvatar";

    public GetAvatarRequest() {
        super();
        try {
            jmessage.put(GetAvatarRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetAvatarRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    /**
     * Returns the "id" value, or null when the request has none.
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
        return new GetAvatarResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
