/*
 * Wraps the reply to a Profile/GetStatus request. getStatus returns the "data" field through
 * getParameter, and isSuccess compares "status" with "Success". The no-argument constructor builds
 * an object with action "Profile" and subaction "GetStatus".
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetStatusResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUCCESS = "Success";

    public GetStatusResponse() {
        super();
        try {
            jmessage.put(GetStatusResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetStatusResponse.Struct.SUBACTION, "GetStatus");
        } catch (JSONException e) {}
    }

    public GetStatusResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * Delegates to the inherited getParameter with the "data" key; what it returns for a missing
     * key depends on that method.
     */
    public String getStatus() {
        return getParameter(Struct.DATA);
    }

    /**
     * True only for an exact "Success" status; missing status gives false.
     */
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return success;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetStatusResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
