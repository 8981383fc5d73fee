/*
 * Wraps the reply to a Profile/Get request and answers whether it succeeded and what its id is.
 * The string constructor passes the raw reply to AbstractJMessage. The no-argument constructor
 * instead fills in action "Register" and subaction "GetKey".
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetProfileResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "GetKey";
    private final String SUCCESS = "Success";

    public GetProfileResponse() {
        super();
        try {
            jmessage.put(GetProfileResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetProfileResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public GetProfileResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * True only for a "status" of exactly "Success"; a missing or unreadable status yields false.
     */
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
        }
        return success;
    }

    /**
     * Returns "id", or null when it is absent.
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
    public AbstractJMessage parseResponse(String response) {
        return new GetProfileResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
