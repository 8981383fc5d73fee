/*
 * Interprets the reply to the GetAuthData request: the overall status, whether an "exists" flag is
 * present and its value, and a nested data object. The data field is read as a string and parsed
 * into a new JSONObject on every call, so each check repeats the parse. All readers return false
 * or null when a key is missing or malformed.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAuthResponse extends AbstractJMessage {
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
        public static String COMMENT = "comment";
        public static String EXISTS = "exists";
    }

    private final String ACTION_VALUE = "Login";
    private final String SUBACTION_VALUE = "GetAuthData";

    private final String SUCCESS = "Success";
    private final String PASSWORD = "passwordenabled";
    private final String MAGIC_WORD = "magicwordenabled";
    private final String SMS = "smsenabled";

    /**
     * Returns true only when data is present and its string parses as a JSON object. A missing key
     * or text that cannot be parsed throws JSONException and leaves the result false.
     */
    public boolean hasData() {

        boolean result = false;

        try {
            JSONObject jdata = new JSONObject(jmessage.getString(Struct.DATA));
            if(jdata != null) {
                result = true;
            }
        } catch (JSONException error) {
        }
        return result;
    }

    public boolean isPasword() {
        boolean result = false;
        try {
            // Reads the "passwordenabled" boolean inside data, and gives false if either data or
            // that key is missing.
            result = new JSONObject(jmessage.getString(Struct.DATA)).getBoolean(PASSWORD);
        } catch (JSONException error) {
        }
        return result;
    }


    @Override
    public boolean isSuccess() {

        boolean result = false;
        try {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException error) {
        }
        return result;
    }

    /**
     * Reports whether the key exists at all, so callers can tell an absent flag from one set to
     * false, which isExist alone cannot do.
     */
    public boolean hasExsist () {
        return jmessage.has(Struct.EXISTS);
    }

    public boolean isExist () {
        boolean result = false;
        try {
            result = jmessage.getBoolean(Struct.EXISTS);
        } catch (JSONException error) {
        }
        return result;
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
    public AbstractJMessage parseResponse(String response) {
        return new GetAuthResponse(response);
    }

    public GetAuthResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GetAuthResponse(String jmessage) {
        super(jmessage);
    }
}
