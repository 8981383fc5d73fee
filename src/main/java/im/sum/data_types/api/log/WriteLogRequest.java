/*
 * Builds the JSON request that uploads a device log. The constructor fixes action, subaction and
 * OS. The setters add device and user fields, and setData attaches the log payload under "data".
 * Each setter writes into the inherited jmessage object, so fields can be added in any order
 * before sending, and a later call with the same key replaces the earlier value. parseResponse
 * turns a reply into a WriteLogResponse.
 */
package im.sum.data_types.api.log;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteLogRequest extends AbstractJMessage {
   private final String ACTION_VALUE = "TroublesLogger";
   private final String SUBACTION_VALUE = "SendLogs";
   private final String OS_VALUE = "AND";


    /**
     * JSON put errors are printed and swallowed, so construction always yields an object even if a
     * key fails to store.
     */
    public WriteLogRequest() {
        try {
            jmessage.put(WriteLogRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(WriteLogRequest.Struct.SUBACTION, SUBACTION_VALUE);
            jmessage.put(WriteLogRequest.Struct.OS, OS_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public void setDeviceUID(String deviceUID) {
        try {
            jmessage.put(Struct.DEVICE_UID, deviceUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDevicePushUID(String devicePushUID) {
        try {
            jmessage.put(Struct.DEVICE_PUSH_UID, devicePushUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDateTime(String dateTime) {
        try {
            jmessage.put(Struct.DATE_TIME, dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceName(String deviceName) {
        try {
            jmessage.put(Struct.DEVICE_NAME, deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOSVersion(String osVersion) {
        try {
            jmessage.put(Struct.OS_VERSION, osVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSoftwareVersion(String softwareVersion) {
        try {
            jmessage.put(Struct.SOFTWARE_VERSION, softwareVersion);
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
     * Text that parses as a JSON object is nested under data. Anything else is wrapped as
     * {"log": text}.
     */
    public void setData(String data) {
        try {
            // isJSONValid accepts both objects and arrays, but the startsWith check sends array
            // text to the else branch, so only object text is nested as a JSONObject. For example,
            // "{\"a\":1}" becomes data {"a":1}, while " [1,2]" becomes data {"log":" [1,2]"}.
            if (isJSONValid(data) != false && !data.trim().startsWith("[")) {
                JSONObject jsonData = new JSONObject(data);
                jmessage.put(Struct.DATA, jsonData);
            } else {
                // если это не JSON, то это уже лог
                JSONObject log = new JSONObject();
                log.put("log", data);
                jmessage.put(Struct.DATA, log);
                // заменяем экранированные переводы строк настоящими
                jmessage = new JSONObject(jmessage.toString().replace("\\n", "\n"));


            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries an object first, then an array, and returns false only when both parsers throw
     * JSONException.
     */
    public boolean isJSONValid(String testString) {
        try {
            new JSONObject(testString);
        } catch (JSONException ex) {
            try {
                new JSONArray(testString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getID() {
        // Stays null when no "id" key has been stored, because the lookup error is swallowed.
        String s = null;
        try {
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String str) {
        // Text that fails to parse gives a response holding an empty JSON object rather than an
        // exception.
        return new WriteLogResponse(str);
    }

    /**
     * Parameters type:
     * String
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DEVICE_UID = "deviceuid";
        public static String DEVICE_PUSH_UID = "devicepushuid";
        public static String OS = "os";
        public static String DATE_TIME = "datetime";
        public static String DEVICE_NAME = "devicename";
        public static String OS_VERSION = "osversion";
        public static String SOFTWARE_VERSION = "softwareversion";
        public static String LOGIN = "login";
        public static String ID = "id";
        public static String DATA = "data";
    }

}
