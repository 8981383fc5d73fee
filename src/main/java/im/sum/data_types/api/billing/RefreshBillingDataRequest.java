/*
 * Builds the Security/RefreshBillingData request in the JSON message inherited from
 * AbstractJMessage, reads its id back and parses the server's reply as billing data.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Security/RefreshBillingData: asks the server to refresh the account's billing data before it is
 * read with GetBillingData.
 */
public class RefreshBillingDataRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "RefreshBillingData";

    public RefreshBillingDataRequest() {
        super();

        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException exc) {
        }
    }

    @Override
    public String getID() {
        String id = null;
        // getString throws when "id" is absent, so getID returns null until something puts an id
        // into the message.
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        // Any reply text is handed to GetBillingDataResponse, so the refresh reply is read in the
        // billing-data form.
        return new GetBillingDataResponse(json);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
