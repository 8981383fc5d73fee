/*
 * Builds a tariff request from a purchase receipt. The constructor stamps action "Security",
 * subaction "SetTariff" and os "AND", and setReceipt adds the receipt. The reply is parsed as a
 * GetBillingDataResponse, so callers read success, balance, number and the duplicate-receipt flag
 * from it.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTariffRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "SetTariff";
    private final String OS_VALUE = "AND";

    public SetTariffRequest() {
        super();

        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            jmessage.put(Struct.OS, OS_VALUE);
        } catch (JSONException exc) {
        }
    }

    public void setReceipt(JSONObject receipt) {
        try {
            // The receipt is sent as a JSON-encoded string, not as a nested object.
            jmessage.put(Struct.RECEIPT, receipt.toString());
        } catch (JSONException exc) {
        }
    }

    @Override
    public String getID() {
        String id = null;
        try {
            // Returns null when the message has no "id" key.
            id = jmessage.getString(Struct.ID);
        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        // The server answers this request in the billing data format.
        return new GetBillingDataResponse(json);
    }

    /**
     * The JSON key names written by the constructor and setReceipt.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String OS = "os";
        public static String RECEIPT = "receipt";
    }
}
