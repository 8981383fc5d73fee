/*
 * Wraps the reply to a device-list request. isSuccess checks the "status" field, and getDeviceMap
 * turns the "data" object, whose keys are device UIDs and whose values are JSON strings, into
 * DeviceData objects stored under the same UIDs. The string constructor hands the raw reply to
 * AbstractJMessage. The no-arg constructor instead fills in fixed action and subaction values.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDevicesResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Get";
    private final String SUCCESS = "Success";

    public GetDevicesResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GetDevicesResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            // Exact, case-sensitive match against "Success". A missing status yields false.
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
        }
        return success;
    }


    /**
     * Each value under "data" must be a string holding JSON, because it is read with getString. On
     * the first failure the exception is logged and the entries collected so far are returned. An
     * empty "data" object makes names() return null, so the loop throws, the exception is caught,
     * and the result is an empty map.
     */
    public Map<String, DeviceData> getDeviceMap() {

        Map<String, DeviceData> data = new HashMap<>();

        try {
            JSONObject jdata = jmessage.getJSONObject(Struct.DATA);
            JSONArray array = jdata.names();


            for (int i = 0; i < array.length(); ++i) {
                String key = array.getString(i);
                DeviceData device = new DeviceData(jdata.getString(key));

                data.put(key, device);
                // The UID comes from the JSON key rather than from the device record, so every
                // DeviceData in the map carries the key it is stored under.
                data.get(key).setDeviceUID(key);

                Log.d("DeviceTest", "put device: " + device.getDeviceName()+ " key: " + key);
            }
        } catch (Exception e) {
            Log.d("GetDevicesRequest","Exception : " + e);
        }

        return data;
    }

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
        return new GetDevicesResponse(message);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
