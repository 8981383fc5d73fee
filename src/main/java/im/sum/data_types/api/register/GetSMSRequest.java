/*
 * Builds the registration request that asks the server to send an SMS PIN, tagged
 * "Register"/"GetSMS". Callers add the login and deviceuid keys from Struct, and parseResponse
 * wraps the reply in a GetSMSResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetSMSRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "GetSMS";

    public GetSMSRequest()
    {
        // A failing put is swallowed silently, leaving the request without its action or
        // subaction.
        try {
            jmessage.put(GetSMSRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetSMSRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) { }
    }

    @Override
    public String getID()
    {
        // Null if no "id" was put.
        String id = null;
        try
        {
            id = jmessage.getString(Struct.ID);
        }catch (JSONException e) {}
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response)
    {
        return new GetSMSResponse(response);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String PHONE_NUMBER = "login";
        public static String DEVICEUID = "deviceuid";
        public static String ID = "id";
    }
}
