/*
 * Wraps the server's JSON reply to a voice-mail delete request together with the login it was
 * issued for. parseResponse wraps any further reply in the same type and passes that login along.
 */
package im.sum.data_types.api.voiceMail;

import com.google.gson.Gson;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class VoiceMailDeleteRecordResponse extends AbstractJMessage {

    private final String currentLogin;
    private final Gson gson;

    public VoiceMailDeleteRecordResponse(String json, String currentLogin) {
        super(json);
        this.currentLogin = currentLogin;
        this.gson = new Gson();
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailDeleteRecordResponse(response, currentLogin);
    }

    @Override
    public String getID() {
        String id = null;
        try {
            // A reply without an "id" key gives null rather than an exception.
            id = this.jmessage.getString("id");
        } catch (JSONException ignored) {
        }
        return id;
    }
}
