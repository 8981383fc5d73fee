/*
 * Wraps the server's reply to the SMS PIN check. The string constructor hands the raw reply to the
 * base class, and isSuccess reads its "status" field. The no-argument constructor instead builds a
 * reply that carries only the action and subaction.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class CheckSMSResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "CheckSMS";
    private final String SUCCESS = "Success";
    private final String BLOCK = "Block";

    public CheckSMSResponse()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) { }
    }

    public CheckSMSResponse(String response)
    {
        super(response);
    }

    @Override
    public boolean isSuccess()
    {
        // False is the default, so a missing "status" key counts as failure, and so does any value
        // other than exactly "Success" (case matters, so "success" also fails).
        boolean result = false;
        try
        {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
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
