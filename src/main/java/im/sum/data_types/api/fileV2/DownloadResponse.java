/*
 * Wraps the reply to a start-download request such as StartDownloadRequest. isPolicy checks
 * whether the "comment" field reads "Policy", and isDownload checks whether the subaction names a
 * download. The no-arg constructor pre-fills action "Files" and subaction "StartDownload".
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DownloadResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Files";
    private final String SUBACTION_VALUE = "StartDownload";
    private final String EXSIST = "Exists";
    private final String POLICY = "Policy";

    public DownloadResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    public DownloadResponse(String str) {
        super(str);
    }

    /**
     * Defaults to true, so a reply with no "comment", or one that cannot be read, is treated as a
     * policy reply. The match with "Policy" is exact and case-sensitive.
     */
    public boolean isPolicy(){
        boolean policy = true;
        try {
            policy = jmessage.getString(Struct.COMMENT).equals(POLICY);
        } catch (Exception e){}
        return policy;
    }

    @Override
    public String getID() {
        String value = null;
        try {
            value = jmessage.getString(Struct.ID);
        }
        catch (JSONException e) {}
        return value;
    }

    /**
     * This is a substring test, so "StartDownload" and "StartDownloadProxy" both count as
     * downloads. A missing subaction gives false.
     */
    public boolean isDownload(){
        boolean download = false;
        try {
            download = jmessage.getString(Struct.SUBACTION).contains("Download");
        } catch (JSONException e) {}
        return download;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new UploadResponse(message);
    }


    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String HASH = "hash";
        public static String STATUS = "status";
        public static String ID = "id";
        public static String COMMENT = "comment";
    }
}
