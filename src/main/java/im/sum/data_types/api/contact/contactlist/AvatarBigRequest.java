/*
 * Prepares a contact-list "GetAvatarMax" request with a waiting time of 20000 and pairs it with
 * AvatarBigResponse for the reply. Struct names the key "avatar" for whose avatar is wanted, which
 * the constructor does not fill.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AvatarBigRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "GetAvatarMax";

    public AvatarBigRequest() {
        try {
            // Set before the puts, so the waiting time applies even if a put below throws.
            setWaitingTime(20000L);
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        // Returns null when no "id" key is present, because the JSONException is swallowed.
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
        public static String WHOSE_AVATAR = "avatar";
        public static String ID = "id";
    }
}
