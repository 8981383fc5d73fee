/*
 * Builds a request for the account's billing data. It carries only action "Security" and subaction
 * "GetBillingData", and the reply is parsed as a GetBillingDataResponse.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetBillingDataRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetBillingData";

    public GetBillingDataRequest() {
        super();

        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);

        } catch (JSONException exc) {
        }
    }

    @Override
    public String getID() {
        // Returns null when the message has no "id" key.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        return new GetBillingDataResponse(json);
    }

    /**
     * The JSON key names written by the constructor and read by getID.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
