/*
 * Builds the request that uploads a key to the server under action "Crypto" and subaction
 * "SetKey". Callers add the key and a signature, each given as JSON object text and stored as a
 * nested object. parseResponse turns the reply into a SetKeyResponse.
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SetKeyRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "SetKey";

    public SetKeyRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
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
        return new SetKeyResponse(response);
    }

    /**
     * key must parse as a JSON object with an "x" string. If it does not parse or lacks "x", the
     * logging line throws and no key is stored. A missing "y" only logs a length of 0.
     */
    public void setKey(String key) {
        try {
            JSONObject object = new JSONObject(key);
            Log.d("keyproblem", "x - " + object.getString("x").length() + "|y - " + object.optString("y").length());
            jmessage.put(Struct.KEY, object);
        } catch (JSONException e) {
        }
    }

    /**
     * sign must be JSON object text; it goes under "sig", and text that does not parse leaves the
     * message unchanged.
     */
    public void setSignature(String sign) {
        try {
            jmessage.put(Struct.SIGNATURE, new JSONObject(sign));
        } catch (JSONException e) {
        }
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String KEY = "key";
        public static String SIGNATURE = "sig";
        public static String ID = "id";
    }
}
