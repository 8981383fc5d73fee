/*
 * Builds the request that ends a file upload (action "Files", subaction "EndUpload"). Its reply is
 * parsed into EndUploadResponse.
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class EndUploadRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Files";
    private final String SUBACTION_VALUE = "EndUpload";

    public EndUploadRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        }
        catch (JSONException e){}
    }

    /**
     * Returns null until an "id" key has been put into the message.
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
        public static String ID = "id";
    }
}
