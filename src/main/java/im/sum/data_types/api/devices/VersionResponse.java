/*
 * Wraps the reply to a version request (GetVersion or SetVersion). The raw text is passed to
 * AbstractJMessage, and getMin reads the "min" field inside "data".
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class VersionResponse extends AbstractJMessage {

    public VersionResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * Returns null when "data" is missing, is not an object, or lacks "min". The catch handles
     * Exception broadly, so any failure while reading gives null rather than an error.
     */
    public String getMin(){
        String value = null;
        try {
            value = jmessage.getJSONObject(Struct.DATA).getString("min");
        }catch (Exception e){}
        return value;
    }

    /**
     * Returns null when the reply has no "id".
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
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }
}
