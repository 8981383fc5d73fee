/*
 * Wraps the server's reply to the user-exists check. The string constructor passes the raw reply
 * to the base class, and isExist reads its "exists" flag.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class UExistResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "Recovery";
    private final String SUBACTION_VALUE = "IsUserExists";

    public UExistResponse()
    {
        try
        {
            jmessage.put(UExistResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(UExistResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {}
    }

    public UExistResponse(String response)
    {
        super(response);
    }

    public boolean isExist()
    {
        // Defaults to false, so a missing "exists" key, or a value that getBoolean cannot read as
        // a boolean, is reported the same as a user who does not exist.
        boolean result = false;
        try
        {
            result = jmessage.getBoolean(Struct.EXIST);
        }catch (JSONException e) {}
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
        public static String EXIST = "exists";
        public static String ID = "id";
        public static String STATUS = "status";
    }
}
