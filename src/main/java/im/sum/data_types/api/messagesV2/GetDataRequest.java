/*
 * Builds a "Chats"/"GetData" request for one contact's message history over a period. The contact
 * and period go into the JSON payload. The encrypted flag stays local and is only handed to the
 * GetDataResponse built by parseResponse, so setEncrypted must be called before the reply is
 * parsed.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetDataRequest extends AbstractJMessage{

    public GetDataRequest() {
        try {
            // The constant fields are declared below, but instance initializers run before any
            // constructor body, so their values are already set here.
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final String ACTION_VALUE = "Chats";
    private final String SUBACTION_VALUE = "GetData";

    private boolean isEncrypted;

    public void setContact(String contact) {
        try {
            jmessage.put(Struct.CONTACT, contact);
        } catch (JSONException ignored) {}
    }

    public void setPeriod(String period) {
        try {
            jmessage.put(Struct.PERIOD, period);
        } catch (JSONException ignored) {}
    }

    @Override
    public String getID() {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String responseJson) {
        return new GetDataResponse(responseJson, isEncrypted);
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String CONTACT = "contact";
        public static String PERIOD = "period";
        public static String ID = "id";
    }
}
