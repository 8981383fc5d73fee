/*
 * Builds the "data" payload of a group send: a JSON object keyed by member, where each value holds
 * a "message" and a "key". The constructors and both fill methods replace the whole payload rather
 * than adding to it, and getJSONObject hands out the live object. Empty slots share one static
 * empty JSONObject.
 */
package im.sum.data_types.api.groups.request;

import im.sum.utils.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SendDataGroups {

    /**
     * The same instance is placed in many entries, so a change to it would show in every slot that
     * uses it.
     */
    private final static JSONObject EMPTY = new JSONObject();
    private JSONObject jData;

    public SendDataGroups() {
        jData = new JSONObject();
    }

    /**
     * Every member gets the same message text and an empty key: ["a","b"] with "hi" gives
     * {"a":{"message":"hi","key":{}},"b":{"message":"hi","key":{}}}. jData is created before the
     * loop, so a failure leaves a partly filled object, not null.
     */
    public SendDataGroups(List<String> list, String message) {
        try {
            jData = new JSONObject();
            JSONObject tempMessageData;
            for (int i = 0; i < list.size(); i++) {
                tempMessageData = new JSONObject();
                tempMessageData.put("message", message);
                tempMessageData.put("key",EMPTY);

                jData.put(list.get(i), tempMessageData);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Fills empty message and key slots for every listed member.
     */
    public SendDataGroups(List<String> list) {
        try {
            jData = new JSONObject();
            JSONObject tempMessageData;
            for (int i = 0; i < list.size(); i++) {
                tempMessageData = new JSONObject();
                tempMessageData.put("message", EMPTY);
                tempMessageData.put("key",EMPTY);

                jData.put(list.get(i), tempMessageData);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Each map key becomes a member entry with the shared message text and that member's own key
     * object. A failure is logged under "GroupDev" and leaves the entries written so far.
     */
    public void setData(Map<String, JSONObject> map, String message) {
        try {
            jData = new JSONObject();
            Set<String> set = map.keySet();
            JSONObject tempMessageData;
            for (String s : set) {
                tempMessageData = new JSONObject();
                tempMessageData.put("message", message);
                tempMessageData.put("key", map.get(s));
                jData.put(s, tempMessageData);
            }
        } catch (Exception e) {
            Log.d("GroupDev", "setData Exception " + e);
        }
    }

    public JSONObject getJSONObject() {
        return jData;
    }

    /**
     * Every member first gets empty slots, then the entry for to is written last so it wins:
     * members ["a","b"] with to "b" leaves a empty and gives b the iceCandidate. If to is not
     * among the members, it is added as an extra entry.
     */
    public void setOnlyFor(String to, JSONObject iceCandidate, List<String> members){
        try {
            jData = new JSONObject();

            JSONObject tempMessageData;
            for (String member : members) {
                tempMessageData = new JSONObject();
                tempMessageData.put("message", EMPTY);
                tempMessageData.put("key",EMPTY);

                jData.put(member, tempMessageData);
            }

            tempMessageData = new JSONObject();
            tempMessageData.put("message", iceCandidate);
            tempMessageData.put("key", EMPTY);
            jData.put(to, tempMessageData);

        } catch (Exception e) {
            Log.d("GroupDev", "setData Exception " + e);
        }
    }

}
