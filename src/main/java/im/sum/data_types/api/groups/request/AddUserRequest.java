/*
 * Builds the "GroupChats"/"Add" request, setting only action and subaction, and maps the server's
 * reply string to an AddUserResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.AddUserResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class AddUserRequest extends AbstractJMessage {

    public AddUserRequest() {
        try {
            jmessage.put("action", "GroupChats");
            jmessage.put("subaction", "Add");
        } catch (JSONException e) {
            //TODO proper error handling
        }
    }

    /**
     * Yields null until an "id" is present in the message, since a failed lookup is swallowed.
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
        return new AddUserResponse(message);
    }

}
