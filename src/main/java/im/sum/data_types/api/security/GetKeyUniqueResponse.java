/*
 * Represents the GetKeyUnique reply. The string constructor parses a server message, while the
 * no-argument one builds a Security/GetKey skeleton. Readers return null or false when a key is
 * missing instead of throwing.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetKeyUniqueResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetKey";

    private final String SUCCESS = "Success";

    public GetKeyUniqueResponse() {
        try {
            jmessage.put(GetKeyUniqueResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetKeyUniqueResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {

        }
    }

    public GetKeyUniqueResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * Null when the message has no key field.
     */
    public String getKey() {
        String key = null;
        try {
            key = jmessage.getString(GetKeyUniqueResponse.Struct.KEY);
        } catch (JSONException e) {

        }

        return key;
    }

    /**
     * Compares status with "Success" case-sensitively. A missing status gives false.
     */
    @Override
    public boolean isSuccess() {
        boolean isSuccess = false;
        try {
            isSuccess = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {

        }
        return isSuccess;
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

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";

        public static String KEY = "key";

        public static String ID = "id";

    }
}
