/*
 * Builds the request that updates one device's settings (action "Devices", subaction "Set").
 * setDeviceUID names the target device under "device", and setDeviceData attaches a nested "data"
 * object with its name, push flag, push UID and enabled flag. The two setters write separate keys,
 * so their order does not matter. The reply is parsed into SetDeviceResponse.
 */
package im.sum.data_types.api.devices;

import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDeviceRequest extends AbstractJMessage {

    @Override
    public String getID() {
        String value = null;
        try {
            value = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
        }
        return value;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new SetDeviceResponse(message);
    }

    public SetDeviceRequest() {
        try {
            jmessage.put(Struct.ACTION, "Devices");
            jmessage.put(Struct.SUBACTION, "Set");
        } catch (JSONException e) {
        }
    }

    /**
     * Calling this again replaces the previous UID, because put overwrites the key.
     */
    public void setDeviceUID(String uid) {
        try {
            jmessage.put(Struct.DEVICE, uid);
        } catch (JSONException e) {
        }
    }

    /**
     * Both flags are written as the text "true" or "false", which is the form DeviceData reads
     * back for "push" and "enabled". The "pushuid" key is sent only when push is enabled. Each
     * call builds a fresh object and replaces the whole "data" key. If a JSONException occurs, the
     * error is logged and the object is not attached.
     */
    public void setDeviceData(String name, boolean enablePush, String pushUID, boolean enabled) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("push", String.valueOf(enablePush));
            if (enablePush) {
                data.put("pushuid", pushUID);
            }
            data.put("enabled", String.valueOf(enabled));
            jmessage.put(Struct.DATA, data);
        } catch (JSONException e) {
            Utils.writeLog("setDeviceData", e);
        }
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DEVICE = "device";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
