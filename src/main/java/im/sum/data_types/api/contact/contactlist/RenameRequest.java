/*
 * Builds the "ContactList"/"Rename" request shown in the sample JSON and maps its reply to a
 * RenameResponse. The constructor fills only action and subaction. The contact under "rename" and
 * the new name under "nickname" are named in Struct, but no method here sets them.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/*
{
    "action":"ContactList",
    "subaction":"Rename",
    "rename":"CONTACT",
    "nickname":"NEW_NICKNAME"
}
 */

public class RenameRequest extends AbstractJMessage
{

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Rename";

    public RenameRequest()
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
        return new RenameResponse(data);
    }

    /**
     * CONTACT_NAME is the "rename" key for the contact being renamed, and NEW_NAME is the
     * "nickname" key for its new name.
     */
    public static final class Struct
    {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String CONTACT_NAME  = "rename";
        public static String NEW_NAME = "nickname";
        public static String ID = "id";
    }
}
