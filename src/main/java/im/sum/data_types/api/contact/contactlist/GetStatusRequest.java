/*
 * Builds a "ContactList"/"GetStatus" request whose reply becomes a GetStatusResponse. The
 * constructor fills action and subaction, and setLogin adds the login to ask about.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetStatusRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "GetStatus";

    public GetStatusRequest()
    {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the login under the "status" key (Struct.STATUS); a second call replaces the earlier
     * value.
     */
    public void setLogin(String login)
    {
        try {
            jmessage.put(Struct.STATUS, login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID()
    {
        String s = null;
        try {
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String data)
    {
        return new GetStatusResponse(data);
    }

    /**
     * Key names used by this request.
     */
    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
