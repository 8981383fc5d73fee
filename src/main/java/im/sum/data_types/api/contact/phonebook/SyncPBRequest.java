/*
 * Builds an outgoing phone-book synchronisation message. The constructor sets the action and
 * subaction, and setData nests the SynchronizedData's JSON object under "data". parseResponse
 * reads the reply text as a SyncPBResponse.
 */
package im.sum.data_types.api.contact.phonebook;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SyncPBRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "PhoneBook";
    private final String SUBACTION_VALUE = "SynchronizePhoneBook";

    /**
     * A failing put is printed and skipped, leaving the message without that routing field.
     */
    public SyncPBRequest() {
        super();
        try {
            jmessage.put(SyncPBRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SyncPBRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(SyncPBRequest.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new SyncPBResponse(jmessage);
    }

    /**
     * Each call replaces any earlier "data", and a JSONException is only printed. A null argument
     * throws NullPointerException, because only JSONException is caught.
     */
    public void setData(final SynchronizedData data) {
        try {
            jmessage.put(SyncPBRequest.Struct.DATA, data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final class Struct {

        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DATA = "data";

        public static String ID = "id";

    }
}
