/*
 * Builds the call-history request, tagged with action "Chats" and subaction "Calls", and turns the
 * server's reply into a CallsHistoryResponse bound to the same login.
 */
package im.sum.data_types.api.calls;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class CallsHistoryRequest extends AbstractJMessage {

    private String currentLogin;

    /**
     * The login is stored only so that parseResponse can pass it on, because the response needs it
     * to look up the account when building call items.
     */
    public CallsHistoryRequest(String currentAccount) {
        currentLogin = currentAccount;
        try {
            jmessage.put("action", "Chats");
            jmessage.put("subaction", "Calls");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getID() {
        // Returns null when the message has no "id" key, because the JSONException is swallowed.
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException e) {

        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new CallsHistoryResponse(response, currentLogin);
    }
}
