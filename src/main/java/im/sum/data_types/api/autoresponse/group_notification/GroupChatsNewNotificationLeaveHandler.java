/*
 * Handles a notice that a user left a group chat. It removes the first member of the "roomid"
 * group whose login equals "leaver", then broadcasts refresh requests for group contacts and
 * messages. Any exception from reading the notice or the group is logged, and then no broadcast is
 * sent.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import android.content.Intent;

import im.sum.chat.Utils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONObject;

public class GroupChatsNewNotificationLeaveHandler {
    public void process(Account account, JSONObject jsonAnswer) {
        try {
            JSONObject data = jsonAnswer.getJSONObject("data");
            // The group is looked up again on each pass. The loop stops after the first match, so
            // duplicate logins lose only one entry.
            for (int i = 0; i < account.getGroup(data.getString("roomid")).getGroupUsers().size(); i++) {
                if (account.getGroup(data.getString("roomid")).getGroupUsers().get(i).contentEquals(data.getString("leaver"))) {
                    account.getGroup(data.getString("roomid")).getGroupUsers().remove(i);
                    break;
                }
            }

            Intent intent1 = new Intent("UpdateGroupContacts");
            intent1.putExtra("onlyRefresh", "true");
            SUMApplication.app().sendBroadcast(intent1);
            Log.d("gr_update", "UpdateGroupContacts sended");

            Intent intent2 = new Intent("im.sum.chat.MainActivity.UpdateMessages");
            SUMApplication.app().sendBroadcast(intent2);

        } catch (Exception e) {
            Log.d("gr_update", "erro");
            Utils.writeLog("error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }
}
