/*
 * Reacts to a new group chat notice without reading its body: it refetches every group chat over
 * the account's contacts connection. On success the account's group buffer is cleared and refilled
 * from the response. A broadcast then asks the main screen to refresh messages.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import android.content.Intent;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONObject;

public class GroupChatsNewNotificationCreatedHandler {
    public void process(final Account account, JSONObject jsonAnswer) {
        GetGroupChatsRequest request = new GetGroupChatsRequest();
        request.setCallBack(new AbstractInvoker<GetGroupChatsResponse>() {
            @Override
            public void onSuccess(GetGroupChatsResponse response) {
                super.onSuccess(response);

                account.getGroupsBuffer().clear();
                account.getGroupsBuffer().putAll(response.getGroupData(account));

                Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                SUMApplication.app().sendBroadcast(intent);
            }
        });
        request.execute(account.getConnections().getContactsClient());
    }
}
