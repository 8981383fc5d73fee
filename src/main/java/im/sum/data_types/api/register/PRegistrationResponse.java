/*
 * Wraps the server's reply to the mobile registration request. The string constructor passes the
 * raw reply to the base class, isSuccess checks its "status" field and getID reads its "id". The
 * no-argument constructor builds a reply holding only the action and subaction.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class PRegistrationResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "Mobile";
    private final String SUCCESS = "Success";

    public PRegistrationResponse()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    public PRegistrationResponse(String response)
    {
        super(response);
    }

    @Override
    public boolean isSuccess()
    {
        // Stays false when the status is absent or differs from "Success" in any way, including
        // case.
        boolean result = false;
        try
        {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return result;
    }

    @Override
    public String getID()
    {
        // Null when the reply lacks an "id" key.
        String id = null;
        try
        {
            id = jmessage.getString(Struct.ID);
        }catch (JSONException e) {}
        return id;
    }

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
