/*
 * Wraps the Security/Get reply. The string constructor parses it, and getSecureData hands the data
 * field to SecurityOption. Each reader swallows JSONException and falls back to null or false.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetSecurityResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "Get";

    private final String SUCCESS = "Success";

    public GetSecurityResponse() {
        try {
            jmessage.put(GetSecurityResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(GetSecurityResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {

        }
    }

    public GetSecurityResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * Returns null when data is missing, because getString throws before the SecurityOption
     * constructor is reached.
     */
    public SecurityOption getSecureData() {
        SecurityOption securityOption = null;
        try {
            securityOption = new SecurityOption(jmessage.getString(GetSecurityResponse.Struct.DATA));
        } catch (JSONException e) {

        }

        return securityOption;
    }

    /**
     * True only for an exact Success status. A missing status gives false.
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
        return new GetSecurityResponse(str);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";

        public static String DATA = "data";

        public static String ID = "id";

    }
}
