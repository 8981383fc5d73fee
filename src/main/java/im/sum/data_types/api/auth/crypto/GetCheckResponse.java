/*
 * Reads the server's reply to a GetCheck request: its success status, the "data" value, a comment
 * and the id. Each getter returns null, or false for isSuccess, when its field is missing. The
 * no-argument constructor fills action "Crypto" and subaction "CheckKey".
 */
package im.sum.data_types.api.auth.crypto;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetCheckResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Crypto";
    private final String SUBACTION_VALUE = "CheckKey";
    private final String SUCCESS = "Success";

    public GetCheckResponse() {
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public GetCheckResponse(String str) {
        super(str);
    }

    /**
     * Exact, case-sensitive match of "status" against "Success"; any other value, or no status at
     * all, gives false.
     */
    public boolean isSuccess() {
        Boolean result = false;
        try {
            result = jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Returns the reply's "data" string, or null when the field is missing.
     */
    public String getValue() {
        String result = null;
        try {
            result = jmessage.getString("data");
        } catch (JSONException e) {
        }

        return result;
    }

    public String getComment() {
        String result = null;
        try {
            result = jmessage.getString("comment");
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString("id");
        } catch (JSONException e) {
        }

        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetCheckResponse(response);
    }
}
