/*
 * Wraps the reply to a "GetAvatarMax" request. isEmpty checks the "data" field against a fixed
 * marker string, and Struct lists the keys a reader can query, such as status, avatar and data.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AvatarBigResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "GetAvatarMax";
    /**
     * Marker the server sends in "data" when there is no avatar; isEmpty compares against it by
     * exact string match.
     */
    private final String EMPTY = "IA==";
    private final String SUCCESS = "Success";

    public AvatarBigResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * True only when "data" equals EMPTY exactly. A missing "data" key also gives false, so false
     * does not prove that avatar data is present.
     */
    public boolean isEmpty() {
        boolean empty = false;
        try {
            empty = jmessage.getString(Struct.DATA).equals(EMPTY);
        } catch (JSONException e) {
        }
        return empty;
    }

    @Override
    public String getID() {
        // Returns null when the reply has no "id" key, because the JSONException is swallowed.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new AvatarBigResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String AVATAR = "avatar";
        public static String DATA = "data";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
