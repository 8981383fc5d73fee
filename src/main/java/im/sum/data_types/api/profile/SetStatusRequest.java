/*
 * Builds a request that sets a status. The constructor fixes action and subaction, setStatus
 * stores the value under "data", and parseResponse maps the reply text to SetStatusResponse. Keys
 * are written as string literals rather than through a Struct class.
 */
package im.sum.data_types.api.profile;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetStatusRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Profile";
    private final String SUBACTION_VALUE = "SetStatus";

    // set actions to constant JSON
    public SetStatusRequest() {
        try {
            jmessage.put("action", this.ACTION_VALUE);
            jmessage.put("subaction", this.SUBACTION_VALUE);
        } catch (JSONException ignored) {
        }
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

    public void setStatus(String status) {
        try {
            // Calling this again replaces the earlier value, since put overwrites an existing key.
            jmessage.put("data", status);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SetStatusResponse(response);
    }
}
