/*
 * Represents the reply to a status-message update. It is built either empty with the action pair
 * preset, or from reply text handed to the base class, and its getters read status and id from
 * jmessage. parseResponse returns a fresh instance of this class instead of filling this one.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

//use all static members of SetStatusMessageResponse.Struct class
public class SetStatusMessageResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetStatusMessage";
    private final String SUCCESS = "Success";

    public SetStatusMessageResponse() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException e) {
            // Unlike the getters, a failure here is printed instead of silently dropped, and the
            // object is still created with whatever keys were already put.
            e.printStackTrace();
        }
    }
    
    public SetStatusMessageResponse(String jmessage) {
        super(jmessage);
    }
    
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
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
        return new SetStatusMessageResponse(response);
    }


    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
