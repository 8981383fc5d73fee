/*
 * Wraps a file-upload message for the "Files" action, either built empty with subaction
 * "StartUpload" or parsed from a server string. Its readers pull the chunk index, the sha and the
 * subaction from the inherited JSON object. Each reader returns a fallback value (-1, null or
 * false) rather than throwing when a key is absent or of the wrong type. getID depends on
 * isUploading, so while chunks are uploading the message is identified by its sha, and otherwise
 * by its id.
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class UploadResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Files";
    private final String SUBACTION_VALUE = "StartUpload";
    private final String UPLOADING = "Uploading";
    private final String START_UPLOAD = "StartUpload";

    /**
     * A new instance counts as a start-upload message, so isStartUpload returns true for it until
     * the subaction is changed.
     */
    public UploadResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException ignored) {
        }
    }

    public UploadResponse(String message) {
        super(message);
    }

    /**
     * Returns -1 when "part" is missing or is not an integer, so -1 also serves as the "no chunk
     * number" value.
     */
    public int getChunkNumber() {
        int chunkNumber = -1;
        try {
            chunkNumber = jmessage.getInt(Struct.PART);
        } catch (JSONException ignored) {
        }
        return chunkNumber;
    }

    /**
     * Also returns false when "subaction" is absent, because the lookup error is swallowed.
     */
    public boolean isStartUpload() {
        boolean result = false;
        try {
            result = jmessage.getString(Struct.SUBACTION).equals(START_UPLOAD);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public String getSHA() {
        String sha = null;
        try {
            sha = jmessage.getString(Struct.SHA);
        } catch (JSONException ignored) {
        }
        return sha;
    }

    /**
     * Example: {"subaction":"Uploading","sha":"ab"} yields "ab"; any other or missing subaction
     * reads "id" instead, and null comes back if the chosen key is absent.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = isUploading() ? jmessage.getString(Struct.SHA) : jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }
        return id;
    }

    public boolean isUploading() {
        boolean result = false;
        try {
            result = jmessage.getString(Struct.SUBACTION).equals(UPLOADING);
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new UploadResponse(message);
    }

    public void update() {
        setOnRequestTimeOut();
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String SHA = "sha";
        public static String HASH = "hash";
        public static String STATUS = "status";
        public static String PART = "part";
        public static String ID = "id";

    }
}
