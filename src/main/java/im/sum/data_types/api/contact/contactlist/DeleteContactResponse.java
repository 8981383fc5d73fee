/*
 * Wraps the server reply to a delete request: the string constructor passes the raw data to
 * AbstractJMessage, and getID reads its "id". Struct names the reply's keys, such as "status",
 * "contact" and "comment".
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteContactResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Delete";
    private final String SUCCESS = "Success";

    public DeleteContactResponse(String data)
    {
        super(data);
    }

    @Override
    public String getID()
    {
        String s = null;
        try {
            // Null when the reply carries no "id".
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String data)
    {
        // Parsing a further reply yields another DeleteContactResponse.
        return new DeleteContactResponse(data);
    }

    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String CONTACT = "contact";
        public static String COMMENT = "comment";
        public static String ID = "id";
    }
}
