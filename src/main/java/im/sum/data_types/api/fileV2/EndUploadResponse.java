/*
 * Wraps the reply to EndUploadRequest. The string constructor passes the server's text to
 * AbstractJMessage. The no-arg constructor pre-fills the same action and subaction that the
 * request sends. Only the "id" field is read here, and parseResponse yields another
 * EndUploadResponse.
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class EndUploadResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Files";
    private final String SUBACTION_VALUE = "EndUpload";

    public EndUploadResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        }
        catch (JSONException e){}
    }

    public EndUploadResponse(String str) {
        super(str);
    }

    /**
     * Returns null when the reply has no "id".
     */
    @Override
    public String getID() {
        String value = null;
        try {
            value = jmessage.getString(Struct.ID);
        }
        catch (JSONException e) {}
        return value;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new EndUploadResponse(message);
    }


    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String HASH = "hash";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
