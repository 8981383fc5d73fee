/*
 * Builds the outgoing "ContactList"/"Get" request shown in the sample JSON and maps its reply to a
 * ContactListResponse. The body lives in AbstractJMessage's jmessage, which the constructor fills.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/*
    {
        "action":"ContactList",
        "subaction":"Get"
    }
*/

public class ContactListRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Get";

    public ContactListRequest()
    {
        super();
        try {
            // Allows 20000 ms for the server's reply.
            setWaitingTime(20000L); //wait for response
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID()
    {
        String s = null;
        try {
            // Null when no "id" has been put into the message.
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String data)
    {
        return new ContactListResponse(data);
    }

    /**
     * JSON key names used by this request's fields.
     */
    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
