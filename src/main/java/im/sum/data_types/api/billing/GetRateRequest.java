/*
 * Builds a rate query for a call destination. The constructor sets action "Security" and subaction
 * "GetRate", setDestination adds the "destination" key, and the reply is parsed as a
 * GetRateResponse.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetRateRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetRate";

    public GetRateRequest() {
        super();

        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);

        } catch (JSONException exc) {
        }
    }

    /**
     * Stores the destination string unchanged under "destination". Any JSONException from the put
     * is swallowed.
     */
    public void setDestination(String destination) {
        try {
            jmessage.put(Struct.DESTINATION, destination);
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
        return new GetRateResponse(json);
    }

    /**
     * The JSON key names written by the constructor and setDestination.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String DESTINATION = "destination";
    }
}
