/*
 * Replaces the in-memory nickname of a known contact with the one in the notification's "data"
 * object. Unknown users are ignored, and missing fields raise an exception that is only logged.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.store.Account;

import org.json.JSONObject;

public class ProfileNewNotificationNicknameHandler implements ProfileUpader{
    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        try {
            JSONObject data = jsonAnswer.getJSONObject("data");
            String receivedUsername = data.getString("user");
            String receivedNickname = data.getString("nickname");
            Contact foundContact = account.getContact(receivedUsername);
            if (foundContact != null && receivedNickname != null) {
                // Only this field is assigned; this handler makes no contacts controller call and
                // sends no broadcast.
                foundContact.nickname = receivedNickname;
            }
        } catch (Exception ex) {
            Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), ex);
        }
    }
}
