/*
 * Builds the JSON request with action "Chats" and subaction "VoiceDelete", which can also carry a
 * record number through setDBId. It keeps the login so that parseResponse can pass it to the
 * VoiceMailDeleteRecordResponse built from the server's reply.
 */
package im.sum.data_types.api.voiceMail;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class VoiceMailDeleteRecordRequest extends AbstractJMessage {

    private String currentLogin;

    public VoiceMailDeleteRecordRequest(String currentAccount) {
        currentLogin = currentAccount;
        try {
            this.jmessage.put("action", "Chats");
            this.jmessage.put("subaction", "VoiceDelete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        String id = null;
        try {
            // getString throws JSONException when the "id" key is absent, so this returns null
            // instead of failing.
            id = this.jmessage.getString("id");
        } catch (JSONException ignored) {
        }
        return id;
    }

    public void setDBId(int dbid) {
        try {
            this.jmessage.put("DBid", dbid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailDeleteRecordResponse(response, currentLogin);
    }
}
