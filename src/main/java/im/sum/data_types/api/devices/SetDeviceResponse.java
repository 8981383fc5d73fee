/*
 * Wraps the server's reply to SetDeviceRequest. The raw text is handed to AbstractJMessage, and
 * only the message "id" is read here.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetDeviceResponse extends AbstractJMessage {

    /**
     * Returns null when the reply carries no "id".
     */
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

    public SetDeviceResponse(String jmessage) {
        super(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}
