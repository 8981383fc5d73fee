/*
 * Builds the request for the server's software version bounds (action "Devices", subaction
 * "SoftwareMinMax") for OS tag "AND". The reply is parsed into VersionResponse, whose getMin reads
 * the minimum version.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetVersion extends AbstractJMessage {


    public GetVersion() {
        try {
            jmessage.put(Struct.ACTION, "Devices");
            jmessage.put(Struct.SUBACTION, "SoftwareMinMax");
            // This is the same OS tag that SetVersion writes into its data object.
            jmessage.put(Struct.OS, "AND");
        } catch (JSONException e) {}
    }


    /**
     * Returns null until an "id" key has been put into the message.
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
        return new VersionResponse(message);
    }


    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String OS = "os";
        public static String ID = "id";
    }
}
