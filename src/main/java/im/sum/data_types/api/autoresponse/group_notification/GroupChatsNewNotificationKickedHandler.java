/*
 * Handles a notice that a user was kicked from a group chat. It removes the first member matching
 * "kicked" from the local group named by "roomid" and enables or disables the group by its new
 * size. It also disables the group if the account's own login is neither a member nor the owner.
 * Two broadcasts then ask the screens to refresh group contacts and messages. An unknown room
 * sends no broadcast, and exceptions are only logged.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import android.content.Intent;

import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONObject;

public class GroupChatsNewNotificationKickedHandler {
    public static final String TAG = GroupChatsNewNotificationKickedHandler.class.getSimpleName();

    public void process(Account account, JSONObject jsonAnswer) {
        try {
            JSONObject data = jsonAnswer.getJSONObject("data");
            GroupData group = account.getGroup(data.getString("roomid"));
            if (group != null) {
                for (int i = 0; i < group.getGroupUsers().size(); i++) {
                    if (group.getGroupUsers().get(i).contentEquals(data.getString("kicked"))) {
                        group.getGroupUsers().remove(i);
                        // Example: with 2 members left, 2 + 1 = 3 keeps the group enabled; with 1
                        // left, 1 + 1 = 2 disables it.
                        if (group.getGroupUsers().size() + 1 < 3) {
                            Log.d(TAG, "group.setEnabled(false)");
                            group.setEnabled(false);
                        } else {
                            Log.d(TAG, "group.setEnabled(true)");
                            group.setEnabled(true);
                        }
                        break;
                    }
                }

                Log.d(TAG, ": " + group.isContainMember(account.getLogin()) + " " + group.getOwner().contentEquals(account.getLogin()) + " " + group.getOwner() + " " + account.getLogin());
                // This check runs even when no member matched, so a notice naming an absent user
                // can still disable the group.
                if (!group.isContainMember(account.getLogin()) && !group.getOwner().contentEquals(account.getLogin())) {
                    group.setEnabled(false);
                }
                Intent intent1 = new Intent("UpdateGroupContacts");
                intent1.putExtra("onlyRefresh", "true");
                SUMApplication.app().sendBroadcast(intent1);
                Log.d(TAG, "UpdateGroupContacts sended");

                Intent intent2 = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intent2);
            }
        } catch (Exception e) {
            Log.d(TAG, "error: " + e);
        }
    }
}
