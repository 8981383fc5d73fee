/*
 * Builds a Security/Get request with no payload beyond action and subaction, and names
 * GetSecurityResponse as the type for its reply.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messages.AbstractRequest;

import org.json.JSONException;

public class GetSecurityRequest extends AbstractRequest {

    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "Get";

    public GetSecurityRequest() {
        try {
            jmessage.put(GetSecurityRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetSecurityRequest.Struct.SUBACTION, SUBACTION_VALUE);

        } catch (JSONException e) {

        }
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
    }

    /**
     * Returns null when no id key is present.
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
    public AbstractJMessage parseResponse(String str) {
        return new GetSecurityResponse(str);
    }

}
