/*
 * Wraps the reply to a SendData request such as SendFileRequest. isSuccess compares "status" with
 * "Success", and getDbID reads the numeric "DBid" field. The string constructor parses the reply
 * through AbstractJMessage.
 */
package im.sum.data_types.api.fileV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SendDataResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Message";
    private final String SUBACTION_VALUE = "SendData";
    private final String SUCCESS = "Success";

    public SendDataResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SendDataResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess(){
        boolean success = false;
        try {
            // Exact, case-sensitive comparison. A missing status leaves success false.
            if(jmessage.getString(Struct.STATUS).equals(SUCCESS)){
                success = true;
            }
        }catch (JSONException e){}
        return success;
    }

    /**
     * The return type is Integer so that null can signal a missing or non-numeric "DBid".
     * org.json's getInt accepts numbers and numeric strings, so "42" gives 42.
     */
    public Integer getDbID(){
        Integer dbId = null;
        try {
            dbId = jmessage.getInt(Struct.DB_ID);
        }
        catch (JSONException e) {}
        return dbId;
    }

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
        return new SendDataResponse(message);
    }


    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
        public static String DB_ID = "DBid";
    }
}
