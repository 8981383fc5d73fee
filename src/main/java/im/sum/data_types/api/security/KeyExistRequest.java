/*
 * Builds a Crypto/IsExists request with no payload, paired with KeyExistResponse for parsing the
 * reply.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class KeyExistRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "IsExists";

    public KeyExistRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);

        } catch (JSONException e) {

        }
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
    }

    /**
     * Null when the message has no id key.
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
        return new KeyExistResponse(str);
    }
}
