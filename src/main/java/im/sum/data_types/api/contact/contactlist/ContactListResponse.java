/*
 * Wraps the server reply to a contact-list Get and turns it into maps of Contact. The string
 * constructor hands the raw data to AbstractJMessage, whose jmessage holds the parsed reply.
 * getContacts reads the "contactlist" object, whose values are contact JSON strings passed to
 * ContactData. getPhoneContacts does the same for "phonecontactlist" through PhoneContactData, and
 * isSuccess checks "status" against "Success".
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
{
  "status": "Success",
  "subaction": "Get",
  "action": "ContactList",
  "contactlist": {
    "<key>": "<contact json string>"
  }
}
 */

public class ContactListResponse extends AbstractJMessage
{
    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Get";
    private final String SUCCESS = "Success";

    /**
     * Builds an empty reply holding only the action and subaction values, with no status or
     * contact list.
     */
    public ContactListResponse()
    {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public ContactListResponse(String data)
    {
        super(data);
    }

    @Override
    public boolean isSuccess()
    {
        try {
            // False when "status" is absent or is anything other than exactly "Success".
            return jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException e) {}
        return false;
    }

    /**
     * The map is keyed by each entry's contact-list key, which ContactData also uses as the
     * username. If "contactlist" is missing or an entry throws, the exception is logged and the
     * entries read so far are returned. The result can therefore be partial or empty, but it is
     * never null.
     */
    public Map<String, Contact> getContacts()
    {
        Map<String, Contact> data = new HashMap<>();

        try {
            JSONObject jdata = jmessage.getJSONObject("contactlist");
            JSONArray array = jdata.names();
            for(int i = 0; i < array.length(); i++)
            {
                String key = array.getString(i);
                ContactData contactData = new ContactData(key, jdata.getString(key));
                // Renames the support account and turns a "blocked" type into "auth" before the
                // Contact is built, so getContact sees the changed values.
                if ("SafeUM".equals(contactData.getNickname())) contactData.setNickname("SafeUM Support");
                if ("blocked".equals(contactData.getType())) contactData.setType("auth");
                data.put(key, contactData.getContact());
                Log.d("SAFEUM_TEST", key + " " + contactData.getNickname());
                Log.d("CONTACT_LIST", "1) contact list:" + data.size());
            }
        } catch (Exception e) {
            Log.d("ContactListRequest", "Exception : " + e);
        }
        Log.d("CONTACT_LIST", "2) contact list:" + data.size());
        return data;
    }

    /**
     * Keyed by each entry's "phone" field rather than by its JSON key, so entries sharing a phone
     * keep only the last one. Unlike getContacts, any failure, including a missing
     * "phonecontactlist", is rethrown as a RuntimeException carrying the full stack trace.
     */
    public Map<String, Contact> getPhoneContacts() {
        Map<String, Contact> data = new HashMap<>();
        JSONArray array;

        try {
            array = jmessage.getJSONObject("phonecontactlist").names();
            JSONObject jdata = jmessage.getJSONObject("phonecontactlist");
            // names() gives null for an empty object, so an empty phone list yields an empty map.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String key = array.getString(i);
                    PhoneContactData contactData = new PhoneContactData(key, jdata.getString(key));
                    data.put(contactData.getPhone(), contactData.getPhoneContact());
                }
            }
        }catch (Exception e){
            throw  new RuntimeException(Utils.fullStackTrace(e));
        }
        return data;
    }

    @Override
    public String getID()
    {
        String s = null;
        try
        {
            s = jmessage.getString("id");
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String data)
    {
        return new ContactListResponse(data);
    }
}
