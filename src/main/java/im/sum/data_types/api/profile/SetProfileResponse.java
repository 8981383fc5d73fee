/*
 * Wraps a JSON reply as a message object. The no-argument constructor presets action and
 * subaction, and the string constructor passes raw reply text to the base class. The getters read
 * status and id back from the shared jmessage object. Each getter swallows JSONException and falls
 * back to false or null, so a caller cannot tell a missing key from a failed reply.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetProfileResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "GetKey";
    private final String SUCCESS = "Success";

    // set actions to constant JSON
    public SetProfileResponse() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException ignored) {}
    }

    public SetProfileResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // The match is exact and case-sensitive, so a status of "success" gives false, and so
            // does a missing status key.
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
        return new SetProfileResponse(response);
    }

    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
