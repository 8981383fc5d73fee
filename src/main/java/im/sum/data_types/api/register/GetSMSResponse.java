/*
 * Wraps the server's reply to the SMS request. The string constructor passes the raw reply to the
 * base class and isSuccess inspects it, while the no-argument constructor builds a reply holding
 * only the action and subaction.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetSMSResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "GetSMS";
    private final String SUCCESS = "Success";
    private final String BLOCK = "Block";

    public GetSMSResponse()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) { }
    }

    public GetSMSResponse(String response)
    {
        super(response);
    }

    @Override
    public boolean isSuccess()
    {
        boolean result = false;
        try
        {
            // Success is read from the "comment" field, not "status". The value must equal
            // "Success" exactly, and a missing comment gives false.
            result = jmessage.getString(Struct.COMMENT).equals(SUCCESS);
        } catch (JSONException e) {}
        return result;
    }

    @Override
    public String getID() { return null; }

    @Override
    public AbstractJMessage parseResponse(String response) { return null; }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
