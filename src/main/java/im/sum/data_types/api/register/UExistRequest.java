/*
 * Builds the request that asks the server whether a user with a given login exists, tagged
 * "Recovery"/"IsUserExists". Callers add the login under Struct.LOGIN, and parseResponse wraps the
 * reply in a UExistResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class UExistRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "Recovery";
    private final String SUBACTION_VALUE = "IsUserExists";

    public UExistRequest()
    {
        // A failing put is printed and leaves the request without its action or subaction.
        try
        {
            jmessage.put(UExistRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(UExistRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getID()
    {
        // Null if no "id" key has been put.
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
        return new UExistResponse(response);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String LOGIN = "login";
        public static String ID = "id";
    }
}
