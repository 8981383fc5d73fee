/*
 * Builds a request for recovery data. The constructor presets action and subaction, getID reads id
 * back, and parseResponse turns reply text into a GetDataResponse.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetDataRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Recovery";
    private final String SUBACTION_VALUE = "GetData";

    public GetDataRequest() {
        try {
            jmessage.put(Struct.ACTION, this.ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, this.SUBACTION_VALUE);
        } catch (JSONException ignored) {}
    }

    @Override
    public String getID() {
        String id = null;
        try {
            // getString throws when id is absent, and the catch turns that into a null return.
            id = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {}
        return id;
    }
    
    @Override
    public AbstractJMessage parseResponse(String response) {
        // Answers are parsed into a different class, so reply checks such as isSuccess live on
        // GetDataResponse.
        return new GetDataResponse(response);
    }
    
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String LOGIN = "login";
        public static String DEVICEUID = "deviceuid";
        public static String ID = "id";
    }
}
