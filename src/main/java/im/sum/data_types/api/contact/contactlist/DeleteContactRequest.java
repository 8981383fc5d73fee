/*
 * Builds the "ContactList"/"Delete" request shown in the sample JSON and maps its reply to a
 * DeleteContactResponse. The constructor fills only action and subaction. The login to delete
 * belongs under Struct.DELETE_LOGIN, which no method here sets.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/*
    {
        "action":"ContactList",
        "subaction":"Delete",
        "delete": login
    }
 */

public class DeleteContactRequest extends AbstractJMessage
{
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Delete";

    public DeleteContactRequest()
    {
        super();
        try {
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
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String data)
    {
        return new DeleteContactResponse(data);
    }

    /**
     * DELETE_LOGIN is the "delete" field that holds the login in the sample.
     */
    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DELETE_LOGIN = "delete";
        public static String ID = "id";
    }
}
