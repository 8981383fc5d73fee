/*
 * Builds a Login/GetKeyUnique request that carries this device's ID under deviceuid, and pairs it
 * with GetKeyUniqueResponse for parsing the reply.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONException;

public class GetKeyUniqueRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Login";
    private final String SUBACTION_VALUE = "GetKeyUnique";

    public GetKeyUniqueRequest() {
        try {
            jmessage.put(GetKeyUniqueRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetKeyUniqueRequest.Struct.SUBACTION, SUBACTION_VALUE);
            // The device ID is filled in at construction. A JSONException from any of these puts
            // is swallowed, leaving the message partly built.
            jmessage.put(Struct.DEVICE_UID, SUMApplication.app().getDeviceID());

            Log.d("GetKeyUniqueRequest", "created");
        } catch (JSONException e) {

        }
    }

    /**
     * Replaces the deviceuid set by the constructor. Errors are ignored.
     */
    public void setDeviceUID(String deviceUID) {
        try {
            this.jmessage.put(GetKeyUniqueRequest.Struct.DEVICE_UID, deviceUID);
        } catch (JSONException e) {}
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DEVICE_UID = "deviceuid";

        public static String ID = "id";
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {

        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String str) {
        return new GetKeyUniqueResponse(str);
    }

}
