/*
 * Builds the outgoing JSON request that asks the server to check a key. The request is tagged with
 * action "Crypto" and subaction "CheckKey" when it is constructed. A caller attaches a signature
 * object, and parseResponse turns the server's reply text into a CheckKeyResponse.
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckKeyRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "CheckKey";

    public CheckKeyRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    /**
     * sign must be JSON object text. It is stored as a nested object under "sig", and if it does
     * not parse, nothing is stored.
     */
    public void setSignature(String sign) {
        try {
            jmessage.put(Struct.SIGNATURE, new JSONObject(sign));
        } catch (JSONException e) {
        }
    }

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
        return new CheckKeyResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String SIGNATURE = "sig";
        public static String ID = "id";
    }
}
