/*
 * Builds the registration request that asks the server to check an SMS PIN, tagged with action
 * "Register" and subaction "CheckSMS". Callers add the other keys listed in Struct to the
 * inherited jmessage, and parseResponse wraps the reply in a CheckSMSResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class CheckSMSRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "CheckSMS";

    public CheckSMSRequest()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getID()
    {
        // Stays null when the message has no "id" key, because getString throws JSONException for
        // a missing key and the catch discards it.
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
        return new CheckSMSResponse(response);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String PHONE_NUMBER = "login";
        public static String DEVICEUID = "deviceuid";
        public static String ID = "id";
        public static String SMS_PIN = "smspin";
    }
}
