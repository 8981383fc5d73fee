/*
 * Builds a Profile/SetAvatar request and maps its reply to a SetAvatarResponse. Its toString
 * alters the JSON text before it is sent. Struct lists the "avatar" key alongside action,
 * subaction and id.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.escaper.translate.utiles.StringEscapeUtils;

import org.json.JSONException;

public class SetAvatarRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetAvatar";

    public SetAvatarRequest() {
        super();
        try {
            jmessage.put(SetAvatarRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SetAvatarRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    /**
     * Unescapes the JSON text and then strips every line break. For example, a value serialized as
     * "ab\/c\ndef" becomes "ab/c", a newline and "def" after unescaping, and then "ab/cdef" once
     * the breaks are removed, so the result is one line.
     */
    @Override
    public String toString() {
        return StringEscapeUtils.unescapeJson(jmessage.toString())
                .replace("\n", "")
                .replace("\r","");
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
        return new SetAvatarResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String AVATAR = "avatar";
        public static String ID = "id";
    }
}
