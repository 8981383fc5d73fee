/*
 * Models a push notification message, either with action and subaction preset or parsed from
 * received text through the base class. Its getters reach into the nested "data" object for key1,
 * key2 and payload. Each returns null if "data" is missing, is not an object, or lacks the key.
 */
package im.sum.data_types.api.push;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class PushMessage extends AbstractJMessage {
    private final String ACTION_VALUE = "GCM";;
    private final String SUBACTION_VALUE = "Push";
    private final String STATUS = "Notification";
    private final String SUCCESS = "Success";

    // set actions to constant JSON
    public PushMessage() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PushMessage(String jmessage) {
        super(jmessage);
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }
        return id;
    }

    public String getTitle() {
        String title = null;
        try {
            // Two lookups happen here, and a failure in either one is caught and leaves null. For
            // example, a message whose data is a plain string fails this way.
            title = jmessage.getJSONObject(Struct.DATA).getString(Struct.KEY1);
        } catch (JSONException ignored) {
        }
        return title;
    }

    public String getMessage() {
        String title = null;
        try {
            title = jmessage.getJSONObject(Struct.DATA).getString(Struct.KEY2);
        } catch (JSONException ignored) {
        }
        return title;
    }
    
    public String getPayload() {
        String payload = null;
        try {
            // Example: for {"data":{"payload":"x"}} this returns "x", while getTitle and
            // getMessage return null for the same message.
            payload = jmessage.getJSONObject(Struct.DATA).getString(Struct.PAYLOAD);
        } catch (JSONException ignored) {}
        return payload;
    }
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        return new PushMessage(response);
    }

    /**
     * Key names read by the getters. STATUS here is "Status" with a capital S, unlike the
     * lowercase status key in the response classes.
     */
    public final static class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "Status";
        public static String DATA = "data";
        public static String PAYLOAD = "payload";
        public static String KEY1 = "key1";
        public static String KEY2 = "key2";
        public static String ID = "id";
    }
}
