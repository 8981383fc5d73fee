/*
 * Builds the request for the account's device list (action "Devices", subaction "Get"). Its reply
 * is parsed into GetDevicesResponse, which turns the listed devices into DeviceData objects keyed
 * by UID.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetDevicesRequest extends AbstractJMessage{

    /**
     * Returns null until an "id" key is present in the message, because the missing-key
     * JSONException is swallowed.
     */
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
        return new GetDevicesResponse(message);
    }

    public GetDevicesRequest() {
        try {
            jmessage.put(Struct.ACTION, "Devices");
            jmessage.put(Struct.SUBACTION, "Get");
        }
        catch (JSONException e) {}
    }

    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
