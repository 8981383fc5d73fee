/*
 * Builds the request with action "Crypto" and subaction "GetCheck", which carries no other fields
 * when constructed. Its parseResponse wraps the reply text in a GetCheckResponse, whose data,
 * status and comment fields the caller then reads.
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetCheck extends AbstractJMessage {
    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "GetCheck";

    public GetCheck() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null when the message holds no string "id".
     */
    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetCheckResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
