/*
 * Reads the rate reply. Success comes from "status", and the rate and country are read as strings
 * from the nested "data" object. Every getter swallows JSONException and returns false or null
 * instead.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRateResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetRate";

    private final String SUCCESS = "Success";
    private final String ERROR = "Error";

    public GetRateResponse() {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException exc) {
        }
    }

    public GetRateResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // A missing "status" key counts as failure.
            success = jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException exc) {
        }

        return success;
    }

    public String getRate() {
        try {
            JSONObject data = jmessage.getJSONObject("data");
            // The keys inside "data" are capitalized. Both the literal text "null" and a missing
            // key give null.
            String ratestr = data.getString("Rate");
            if(ratestr.equals("null")){
                return null;
            }else{
                return ratestr;
            }

        } catch (JSONException exc) {

        }
        return null;
    }

    public String getCountry() {
        try {
            JSONObject data = jmessage.getJSONObject("data");
            // Same handling as getRate, but for the "Country" key.
            String ratestr = data.getString("Country");
            if(ratestr.equals("null")){
                return null;
            }else{
                return ratestr;
            }

        } catch (JSONException exc) {

        }
        return null;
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
        return new GetRateResponse(json);
    }
}
