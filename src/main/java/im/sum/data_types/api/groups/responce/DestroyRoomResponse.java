/*
 * Wraps the server's reply to destroying a group room, with the raw text handed to the base class.
 * It offers the reply's id and a factory that wraps another reply string in a new instance.
 */
package im.sum.data_types.api.groups.responce;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class DestroyRoomResponse extends AbstractJMessage {

    public static final class Struct{
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String DATA = "data";
        public static String ID = "id";
    }

    private final String ACTION_VALUE = "GroupChats";
    private final String SUBACTION_VALUE = "Destroy";
    private final String SUCCESS = "Success";

    public DestroyRoomResponse(String jmessage){
        super(jmessage);
    }

    @Override
    public String getID() {
        // Null is returned when the id field is absent, because the read error is caught silently.
        String result = null;
        try {
            result = jmessage.getString(DestroyRoomResponse.Struct.ID);
        }catch (JSONException e){
        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        // Each call wraps the given text in a fresh instance and leaves this one unchanged.
        return new DestroyRoomResponse(message);
    }
}
