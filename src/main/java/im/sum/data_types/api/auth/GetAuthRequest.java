/*
 * Builds the request with action "Login" and subaction "GetAuthData", whose reply is parsed as a
 * GetAuthResponse.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetAuthRequest extends AbstractJMessage {

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String LOGIN = "login";
        public static String ID = "id";
    }

    private final String ACTION_VALUE = "Login";
    private final String SUBACTION_VALUE = "GetAuthData";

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
        return new GetAuthResponse(response);
    }

    /**
     * Unlike the response class, this constructor swallows a failed put without printing a stack
     * trace.
     */
    public GetAuthRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException error) {
        }
    }
}
