/*
 * Wraps the server's reply to a card payment. It is built from the raw JSON string and reports
 * success, the payment URL and the message id. Each getter swallows JSONException and returns
 * false or null instead.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPayResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "CardPay";

    private final String SUCCESS = "Success";
    private final String ERROR = "Error";

    /**
     * Fills in the same action and subaction that the request sends.
     */
    public CardPayResponse() {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException exc) {

        }
    }

    public CardPayResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // A missing "status" key counts as failure, and so does any value other than
            // "Success".
            success = jmessage.getString("status").equals(SUCCESS);

        } catch (JSONException exc) {
        }

        return success;
    }

    public String getUrl() {
        String url = null;
        try {
            // "data" holds a JSON-encoded string rather than a nested object, so it is parsed
            // again before "url" is read. A missing key or bad JSON returns null.
            url = new JSONObject(jmessage.getString("data")).getString("url");

        } catch (JSONException exc) {
        }

        return url;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");

        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        return new CardPayResponse(json);
    }
}
