/*
 * Represents the reply to deleting a group message. The string constructor parses the server text,
 * and the no-argument constructor presets action "GroupChats" and subaction "Delete". isSuccess
 * checks "status" for an exact "Success", and getID returns "id" or null.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DeleteGroupMessageResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Delete";
    private final String SUCCESS = "Success";


    public DeleteGroupMessageResponse() {
        try {
            jmessage.put(DeleteGroupMessageResponse.Struct.ACTION, ACTION_VALUE);
            jmessage.put(DeleteGroupMessageResponse.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unparseable text leaves an empty object, so isSuccess and getID report failure and null.
     */
    public DeleteGroupMessageResponse(String jmessage) {
        super(jmessage);
    }


    @Override
    public boolean isSuccess() {
        boolean b = false;
        try {
            b = jmessage.getString(DeleteGroupMessageResponse.Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {}
        return b;

    }

    @Override
    public String getID() {
        String s = null;
        try {
            s = jmessage.getString(Struct.ID);
        } catch (JSONException e) {}
        return s;
    }

    @Override
    public AbstractJMessage parseResponse(String s) {
        return new DeleteGroupMessageResponse(s);
    }

    /**
     * Parameters type:
     * String
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String STATUS = "status";
        public static String ROOM_ID = "roomid";
        public static String DB_ID = "DBid";
    }

}
