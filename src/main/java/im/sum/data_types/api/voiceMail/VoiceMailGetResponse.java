/*
 * Wraps the server's JSON reply to a voice-mail list request together with the login it belongs
 * to. parseResponse wraps any further reply in the same type with that login.
 */
package im.sum.data_types.api.voiceMail;

import com.google.gson.Gson;

import im.sum.data_types.api.messages.AbstractJMessage;

import java.text.SimpleDateFormat;

import org.json.JSONException;

public class VoiceMailGetResponse extends AbstractJMessage {

    private final String currentLogin;
    private final Gson gson;
    private final SimpleDateFormat parseDateFormat;

    public VoiceMailGetResponse(String json, String currentLogin) {
        super(json);
        this.currentLogin = currentLogin;
        this.gson = new Gson();
        // The pattern reads a four-digit year, month and day, then a 24-hour time down to the
        // second.
        this.parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailGetResponse(response, currentLogin);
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
