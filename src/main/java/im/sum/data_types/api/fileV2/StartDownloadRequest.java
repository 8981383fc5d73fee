/*
 * Builds the request that starts a proxied download (action "Files", subaction
 * "StartDownloadProxy"). Its reply is parsed into DownloadResponse, whose substring check in
 * isDownload matches this subaction. Only action and subaction are set here. Struct names further
 * keys (sha, contact, start, node), but no method of this class writes them.
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class StartDownloadRequest extends AbstractJMessage {

    public StartDownloadRequest() {
        try {
            jmessage.put(Struct.ACTION, "Files");
            jmessage.put(Struct.SUBACTION, "StartDownloadProxy");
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
        return new DownloadResponse(message);
    }


    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String SHA = "sha";
        public static String CONTACT = "contact";
        public static String START_PART = "start";
        public static String ID = "id";
        public static String DESTINATION = "node";

    }
}
