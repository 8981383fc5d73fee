/*
 * Reads the server's reply to the alternative login from a JSON string and exposes its status,
 * comment, id and sync flag. Every reader catches JSONException, so a missing key yields null for
 * strings and false for flags instead of an error. The no-argument constructor only sets action
 * and subaction, while the string constructor and parse wrap a received message.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class ALTLoginResponse extends AbstractJMessage {
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
        public static String COMMENT = "comment";
    }

    public static ALTLoginResponse parse(String jmessage) {
        return new ALTLoginResponse(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean result = false;
        try {
            // Compared with "Success" exactly, so any other value, including a different letter
            // case, counts as failure.
            result = jmessage.getString(ALTLoginResponse.Struct.STATUS).equals("Success");
        } catch (JSONException e) {
        }
        return result;
    }

    public String getComment() {
        String comment = null;
        try {
            comment = jmessage.getString(ALTLoginResponse.Struct.COMMENT);
        } catch (JSONException e) {
        }
        return comment;
    }

    public String getStatus() {
        String status = null;
        try {
            status = jmessage.getString(ALTLoginResponse.Struct.STATUS);
        } catch (JSONException e) {
        }
        return status;
    }

    @Override
    public boolean isConnectionError() {
        // Calling equals on the literal means a null status from a missing key returns false
        // instead of throwing.
        return "ConnectionError".equals(getStatus());
    }

    public boolean isSyncDouble() {
        boolean result = false;
        try {
            // Reads a "sync" key that is not listed in Struct; the result is true only when its
            // value equals "Double".
            result = jmessage.getString("sync").equals("Double");
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(ALTLoginResponse.Struct.ID);
        } catch (JSONException e) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new ALTLoginResponse(response);
    }

    public ALTLoginResponse() {
        try {
            jmessage.put(ALTLoginResponse.Struct.ACTION, "Login");
            jmessage.put(ALTLoginResponse.Struct.SUBACTION, "Alt");
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    public ALTLoginResponse(String jmessage) {
        super(jmessage);
    }
}
