/*
 * Represents the phone-book synchronisation reply. The String constructor wraps received text,
 * while the no-arg constructor starts a new message stamped with the same action and subaction.
 * isSuccess checks the "status" field and getID reads "id", each turning a JSONException into
 * false or null.
 */
package im.sum.data_types.api.contact.phonebook;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SyncPBResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "PhoneBook";
    private final String SUBACTION_VALUE = "SynchronizePhoneBook";
    private final String SUCCESS = "Success";

    public SyncPBResponse(final String jmessage) {
        super(jmessage);
    }

    public SyncPBResponse() {
        super();
        try {
            jmessage.put(SyncPBResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SyncPBResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(SyncPBResponse.Struct.STATUS).equals(SUCCESS);
        } catch (JSONException ignore) {
        }
        return success;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(SyncPBResponse.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new SyncPBResponse(jmessage);
    }

    public static final class Struct {

        public static String STATUS = "status";

        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";

    }
}
