/*
 * Builds a Profile/Set request and maps its reply to a SetProfileResponse. The constructor sets
 * only action and subaction. Struct names the keys for profile fields such as first and last name,
 * birthday, mail, address, about text, nickname and phone.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetProfileRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "Set";

    public SetProfileRequest() {
        super();
        try {
            jmessage.put(SetProfileRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SetProfileRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    /**
     * Returns "id", or null when the request has none.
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
        return new SetProfileResponse(response);
    }

    /**
     * The birthday field is sent under "dateofbirth", not "birthday"; the other keys match their
     * constant names in lower case.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String FIRSTNAME = "firstname";
        public static String LASTNAME = "lastname";
        public static String BIRTHDAY = "dateofbirth";
        public static String MAIL = "mail";
        public static String ADDRESS = "address";
        public static String ABOUT = "about";
        public static String NICKNAME = "nickname";
        public static String PHONE = "phone";
        public static String ID = "id";
    }
}
