/*
 * Wraps the reply to a Profile/SetAvatar request, reporting success from "status" and the reply id
 * from "id". The string constructor keeps the raw reply text, and the no-argument constructor
 * fills in action "Profile" and subaction "SetAvatar".
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetAvatarResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetAvatar";
    private final String SUCCESS = "Success";


    public SetAvatarResponse() {
        super();
        try {
            jmessage.put(SetAvatarResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SetAvatarResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    public SetAvatarResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * True only when "status" is exactly "Success"; a missing field gives false rather than an
     * exception.
     */
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return success;
    }

    /**
     * Returns "id", or null when absent.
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
        return new SetAvatarResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
