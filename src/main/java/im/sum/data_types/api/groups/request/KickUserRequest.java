package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.KickUserResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Builds the "GroupChats"/"Kick" request, setting only action and subaction, and maps the reply to
 * a KickUserResponse.
 */
public class KickUserRequest extends AbstractJMessage {

    public KickUserRequest() {
        try {
            jmessage.put("action", "GroupChats");
            jmessage.put("subaction", "Kick");
        } catch (JSONException e) {
            //TODO proper error handling
        }
    }

    /**
     * Null until an "id" key exists.
     */
    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException e) {
            //could not retrieve correct id
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String message) {
        return new KickUserResponse(message);
    }

}
