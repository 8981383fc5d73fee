/*
 * Builds a "Devices"/"Set" request, the same action pair as SetDeviceRequest, but its "data"
 * object carries the OS tag and "softwareversion" instead of device settings. setDeviceUID and
 * setVersion write separate keys and can be called in either order. The reply is parsed into
 * VersionResponse.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SetVersion extends AbstractJMessage {

    @Override
    public String getID() {
        String value = null;
        try {
            value = jmessage.getString(Struct.ID);
        }
        catch (JSONException e) {}
        return value;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new VersionResponse(message);
    }

    public SetVersion() {
        try {
            jmessage.put(Struct.ACTION, "Devices");
            jmessage.put(Struct.SUBACTION, "Set");
        }
        catch (JSONException e) {}
    }

    public void setDeviceUID(String uid){
        try {
            jmessage.put(Struct.DEVICE, uid);
        }
        catch (JSONException e) {}
    }

    /**
     * Each call builds a new data object and replaces any earlier one. The OS is fixed to "AND" to
     * match GetVersion.
     */
    public void setVersion (String version) {
        try {
            JSONObject data = new JSONObject();
            data.put(Struct.OS, "AND");
            data.put(Struct.VERSION, version);
            jmessage.put(Struct.DATA, data);
        }
        catch (JSONException e) {}
    }

    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String OS = "os";
        public static String DEVICE = "device";
        public static String DATA = "data";
        public static String VERSION = "softwareversion";
        public static String ID = "id";
    }
}
