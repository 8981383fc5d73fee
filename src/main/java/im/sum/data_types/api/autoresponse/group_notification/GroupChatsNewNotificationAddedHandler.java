/*
 * Handles a server notice that a user joined a group chat. If the group named by "roomid" is known
 * locally and lacks the login in "added", that login is added and two broadcasts ask the screens
 * to refresh group contacts and messages. If the group is unknown, the handler instead fetches all
 * group chats over the contacts connection and replaces the account's group buffer with the
 * result. Any exception, such as one from a missing "data" field, is logged and the notice is
 * dropped.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import android.content.Intent;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONObject;

public class GroupChatsNewNotificationAddedHandler {
    public void process(final Account account, JSONObject jsonAnswer) {
        try {
            JSONObject data = jsonAnswer.getJSONObject("data");

            if (account.getGroup(data.getString("roomid")) != null) {
                String logins = data.getString("added");
                // A login that is already present is skipped, so a repeated notice adds no
                // duplicate and sends no broadcast.
                if (!account.getGroup(data.getString("roomid")).isContainMember(logins)) {

                    account.getGroup(data.getString("roomid")).addGroupUser(data.getString("added"));
                    Intent intent1 = new Intent("UpdateGroupContacts");
                    intent1.putExtra("onlyRefresh", "true");
                    SUMApplication.app().sendBroadcast(intent1);

                    Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                    SUMApplication.app().sendBroadcast(intent);
                }
            } else {
                GetGroupChatsRequest request = new GetGroupChatsRequest();
                request.setCallBack(new AbstractInvoker<GetGroupChatsResponse>() {
                    @Override
                    public void onSuccess(GetGroupChatsResponse response) {
                        super.onSuccess(response);

                        // Clearing before putAll drops groups the server no longer returns, so the
                        // buffer matches the fetched list.
                        account.getGroupsBuffer().clear();
                        account.getGroupsBuffer().putAll(response.getGroupData(account));

                        Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                        SUMApplication.app().sendBroadcast(intent);
                    }
                });
                request.execute(account.getConnections().getContactsClient());
            }
        } catch (Exception e) {
            Utils.writeLog("error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }
}
