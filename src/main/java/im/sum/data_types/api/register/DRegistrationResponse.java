/*
 * Wraps the server's reply to the desktop registration request. The string constructor passes the
 * raw reply to the base class, isSuccess checks its "status" field and getID reads its "id".
 * onError holds two more string constants, "Error" and "ConnectionError", which nothing in this
 * class reads.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DRegistrationResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "Desktop";
    private final String SUCCESS = "Success";

    public DRegistrationResponse()
    {
        try
        {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) { }
    }

    public DRegistrationResponse(String response)
    {
        super(response);
    }

    @Override
    public boolean isSuccess()
    {
        // A missing status, or anything other than an exact "Success", yields false.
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
        // Null when the reply has no "id" key.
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

    public static final class onError
    {
        public static String ERROR = "Error";
        public static String CONECTIONERROR = "ConnectionError";
    }
}
