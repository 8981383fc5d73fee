package im.sum.data_types.api.contact.phonebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chunk of the phone-book upload: phone number to contact entry.
 */
public class SynchronizedData {

    private final JSONObject data = new JSONObject();

    public void put(String phone, JSONObject contact) {
        try {
            data.put(phone, contact);
        } catch (JSONException ignored) {
        }
    }

    public int getSize() {
        return data.length();
    }

    public JSONObject getJSONObject() {
        return data;
    }
}
