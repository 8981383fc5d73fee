/*
 * Reads a Crypto/IsExists reply: its status, a comment compared with KeySet, an enabled flag and
 * two server dates. isPurchaseAvailable combines getCurrentDate and getPublicKeyDateEnd, while
 * each other reader looks at one field.
 */
package im.sum.data_types.api.security;

import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyExistResponse extends AbstractJMessage {

    private final String SUCCESS = "Success";
    private final String KEY_SET = "KeySet";

    /**
     * Parses straight into the jmessage field. Malformed input is only logged by printStackTrace.
     */
    public KeyExistResponse(String keyExsistResponse) {
        try {
            jmessage = new JSONObject(keyExsistResponse);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSuccess() {
        boolean isSuccess = false;
        try {
            isSuccess = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * True only when comment equals KeySet exactly. A missing comment is logged and gives false.
     */
    public boolean isKeySet() {
        boolean isKeySet = false;
        try {
            isKeySet = jmessage.getString(Struct.COMMENT).equals(KEY_SET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isKeySet;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case, which getString also returns
     * for a JSON true. Anything else, or a missing key, gives false.
     */
    public boolean isEnable(){
        boolean is_enabled = false;
        try{
            is_enabled = Boolean.valueOf(jmessage.getString(Struct.ENABLE));
        }catch(JSONException e ){

        }
        return is_enabled;
    }

    public DateTime getPublicKeyDateEnd() {
        DateTime date = null;
        try{
            date = Utils.parseServerDate(jmessage.getString("publickeydateend"));
        }catch(JSONException e ){
        }
        return date;
    }

    public DateTime getCurrentDate() {
        DateTime current_date = null;
        try{
            current_date = Utils.parseServerDate(jmessage.getString("currentdate"));
        }catch(JSONException e ){
        }
        return current_date;
    }

    /**
     * True only when both dates parse and the end is strictly after the current date. Equal dates,
     * or either date being null, give false.
     */
    public boolean isPurchaseAvailable() {
        DateTime current_date = getCurrentDate();
        DateTime endDate = getPublicKeyDateEnd();
        return (current_date != null && endDate != null) ? endDate.isAfter(current_date) : false ;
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
        return new KeyExistResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String COMMENT = "comment";
        public static String ENABLE = "enabled";

        public static String ID = "id";
    }
}
