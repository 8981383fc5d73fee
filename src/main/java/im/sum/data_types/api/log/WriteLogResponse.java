/*
 * Wraps the server's reply to a log upload. The string constructor parses the reply text, while
 * the no-argument constructor builds a message with action and subaction preset. getID reads "id"
 * and returns null if it is absent, and success checks use the inherited isSuccess.
 */
package im.sum.data_types.api.log;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class WriteLogResponse extends AbstractJMessage {
   private final String ACTION_VALUE = "CrashLogs";
   private final String SUBACTION_VALUE = "Send";
   private final String SUCCESS = "Success";


    public WriteLogResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public WriteLogResponse(String jmessage) {
        // Unparseable text leaves jmessage as an empty object instead of throwing, through the
        // parent constructor.
        super(jmessage);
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
    public AbstractJMessage parseResponse(String str) {
        // Parses another reply into a fresh instance and leaves this object unchanged.
        return new WriteLogResponse(str);
    }

    /**
     * Parameters type:
     * String
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "Status";
        public static String ID = "id";
    }

}
