/*
 * Holds a reply to the recovery data request, built from reply text passed to the base class.
 * isSuccess and getID read the status and id keys from jmessage, falling back to false and null.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetDataResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Recovery";;
    private final String SUBACTION_VALUE = "GetData";
    private final String SUCCESS = "Success";
    
    public GetDataResponse() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException ignored) {}
        
    }
    
    public GetDataResponse(String jmessage) {
        super(jmessage);
    }
    
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // Exact match only: {"status":"Success"} gives true, while {"status":"Failed"} or no
            // status key gives false.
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
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        // Leaves this object untouched and returns a separate instance built from the given text.
        return new GetDataResponse(response);
    }
    
    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String MAGICWORD = "magicword";
        public static String ID = "id";
    }
}
