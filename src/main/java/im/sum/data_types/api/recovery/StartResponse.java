/*
 * Wraps the reply to the recovery start request, built from reply text passed to the base class.
 * isSuccess compares the status key with "Success" and getID reads id. isCommentPresent only tests
 * whether a comment key exists, so it reports true even when the comment is an empty string.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class StartResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Recovery";;
    private final String SUBACTION_VALUE = "GetData";
    private final String SUCCESS = "Success";
    
    public StartResponse() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException ignored) {}
        
    }
    
    public StartResponse(String jmessage) {
        super(jmessage);
    }
    
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // Exact, case-sensitive comparison, and a missing status key leaves false.
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException ignored) {}
        return success;
    }
    
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {}
        return id;
    }
    
    public boolean isCommentPresent() {
        // has() does not throw on a missing key, so no try block is needed here.
        return jmessage.has(Struct.COMMENT);
    }
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        return new StartResponse(response);
    }
    
    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
