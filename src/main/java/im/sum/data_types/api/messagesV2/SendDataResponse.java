/*
 * Reads the server's reply to a SendData request, deciding success from the "status" field and
 * taking the reply id from "id". The string constructor hands the raw reply text to
 * AbstractJMessage. The no-argument constructor instead builds an object with action "GroupChats"
 * and subaction "SendData".
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SendDataResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "SendData";
    private final String SUCCESS = "Success";

    public SendDataResponse() {
        super();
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

    /**
     * True only when "status" equals "Success" exactly, case included; a missing status gives
     * false rather than an exception.
     */
    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
        }
        return success;
    }

    /**
     * Returns "id", or null when the reply has none.
     */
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
        return new SendDataResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String STATUS = "status";
        public static String ROOM_ID = "roomid";
        public static String DB_ID = "DBid";
    }
}
