/*
 * Builds the JSON request with action "Chats" and subaction "GetVoiceMail", which carries no
 * record number. It keeps the login so that parseResponse turns the server's reply into a
 * VoiceMailGetResponse for the same account.
 */
package im.sum.data_types.api.voiceMail;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class VoiceMailGetRequest extends AbstractJMessage {

    private String currentLogin;

    public VoiceMailGetRequest(String currentAccount) {
        currentLogin = currentAccount;
        try {
            this.jmessage.put("action", "Chats");
            this.jmessage.put("subaction", "GetVoiceMail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public String getID() {
        String id = null;
        try {
            // A missing "id" key gives null rather than an exception.
            id = this.jmessage.getString("id");
        } catch (JSONException ignored) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailGetResponse(response,currentLogin);
    }
}
