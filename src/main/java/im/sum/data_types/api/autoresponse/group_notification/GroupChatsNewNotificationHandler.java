/*
 * Sends a group chat notice, chosen by its "subaction" string, to one of four handlers:
 * "GroupAdd", "GroupKick", "GroupRoom" or "GroupLeave". A new handler object is made for each
 * notice and receives the account and the whole notice. Any other subaction, or none, is ignored.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import im.sum.chat.Utils;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileUpader;
import im.sum.store.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatsNewNotificationHandler implements ProfileUpader {
    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        String type = getAnswerType(jsonAnswer);
        if (type != null) {
            // contentEquals compares exact characters, so the case of the server's subaction must
            // match.
            if (type.contentEquals("GroupAdd")) {
                GroupChatsNewNotificationAddedHandler handler = new GroupChatsNewNotificationAddedHandler();
                handler.process(account, jsonAnswer);
            } else if (type.contentEquals("GroupKick")) {
                GroupChatsNewNotificationKickedHandler handler = new GroupChatsNewNotificationKickedHandler();
                handler.process(account, jsonAnswer);
            } else if (type.contentEquals("GroupRoom")) {
                GroupChatsNewNotificationCreatedHandler handler = new GroupChatsNewNotificationCreatedHandler();
                handler.process(account, jsonAnswer);
            } else if (type.contentEquals("GroupLeave")) {
                GroupChatsNewNotificationLeaveHandler handler = new GroupChatsNewNotificationLeaveHandler();
                handler.process(account, jsonAnswer);
            }
        }
    }

    /**
     * Returns null and writes a log entry when the notice has no string "subaction", which makes
     * process do nothing.
     */
    String getAnswerType(JSONObject json) {
        String type = null;
        try {
            type = json.getString("subaction");
        } catch (JSONException e) {
            Utils.writeLog("Error in getAnswerType(JSONObject) at ProfileNewNotificationHandler", e);
        }
        return type;
    }
}
