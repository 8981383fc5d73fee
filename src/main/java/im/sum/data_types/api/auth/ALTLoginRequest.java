/*
 * Builds the JSON request for the alternative login, with action "Login" and subaction "Alt", and
 * pairs it with ALTLoginResponse for parsing the reply. The constructor fills in the action, the
 * subaction and the device UID taken from the application. The setters then add or replace the
 * session object, the login and the device UID.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ALTLoginRequest extends AbstractJMessage {
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String SESSION = "session";
        public static String LOGIN = "login";
        public static String DEVICE_UID = "deviceuid";
    }

    public void setSession(JSONObject session) {
        try {
            jmessage.put(Struct.SESSION, session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the device UID the constructor already stored, since put replaces an existing
     * key.
     */
    public void setDeviceUID(String deviceUID) {
        try {
            jmessage.put(Struct.DEVICE_UID, deviceUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLogin(String login) {
        try {
            jmessage.put(Struct.LOGIN, login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the object holds no id key, because the exception is dropped.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(ALTLoginRequest.Struct.ID);
        } catch (JSONException e) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new ALTLoginResponse(response);
    }

    public ALTLoginRequest() {
        try {
            jmessage.put(ALTLoginRequest.Struct.ACTION, "Login");
            jmessage.put(ALTLoginRequest.Struct.SUBACTION, "Alt");
            jmessage.put(Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }
}
