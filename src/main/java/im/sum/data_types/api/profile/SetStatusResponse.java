/*
 * Reads the reply to a status update from jmessage. isSuccess checks the status key, getID reads
 * id, and isInvalidSession reads the comment key, each returning false or null when its key is
 * absent. The key names are literals and must match the ones in the reply text.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetStatusResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetStatus";
    private final String SUCCESS = "Success";

    // set actions to constant JSON
    public SetStatusResponse() {
        try {
            jmessage.put("action", this.ACTION_VALUE);
            jmessage.put("subaction", this.SUBACTION_VALUE);
        } catch (JSONException ignored) {
        }
    }

    public SetStatusResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException ignored) {
        }
        return success;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException ignored) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SetStatusResponse(response);
    }

    public boolean isInvalidSession() {
        boolean invalid = false;
        try {
            // Exact, case-sensitive match: a comment of "Invalid Session" gives true, while any
            // other comment or no comment key gives false.
            invalid = "Invalid Session".equals(jmessage.getString("comment"));
        } catch (JSONException ignored) {
        }
        return invalid;
    }
}
