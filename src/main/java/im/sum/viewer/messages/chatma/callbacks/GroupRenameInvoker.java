/*
 * Callback for a group rename request that applies the new name optimistically. The constructor
 * shows the name in both labels and stores it on the current account's group at once, keeping the
 * old label texts. A successful reply confirms the name, shows a toast and sends a broadcast
 * asking for the messages to update. An error puts the old texts back.
 */
package im.sum.viewer.messages.chatma.callbacks;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.groups.responce.RenameGroupResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;

public abstract class GroupRenameInvoker extends AbstractInvoker<RenameGroupResponse> {

    Context context;

    String roomName;
    String roomId;
    TextView mTvRecepientName;
    TextView mTvGroupName;
    String previousRecepientName;
    String previousGroupName;

    public GroupRenameInvoker(String roomName, String roomId,TextView mTvRecepientName, TextView mTvGroupName, Context context) {

        this.context = context;
        this.roomName = roomName;
        this.roomId = roomId;
        this.mTvRecepientName = mTvRecepientName;
        this.mTvGroupName = mTvGroupName;
        // The old texts are captured before the labels are overwritten below, so onError has
        // values to roll back to.
        this.previousRecepientName = mTvRecepientName.getText().toString();
        this.previousGroupName = mTvGroupName.getText().toString();

        mTvRecepientName.setText(roomName);
        mTvGroupName.setText(roomName);
        SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(roomId).setRoomName(roomName);

    }

    public void onSuccess(RenameGroupResponse response) {
        // set room name
        mTvRecepientName.setText(roomName);

        Account currentAccount = SUMApplication.app().getAccountManager().getCurrentAccount();

        // A missing group is skipped, and the toast and broadcast still go out.
        GroupData groupData = currentAccount.getGroup(roomId);
        if (groupData != null){
            groupData.setRoomName(roomName);
        }

        SToast.showFast(this.context.getResources().getString(R.string.group_renamed));

        // Sent as an implicit broadcast with this action string, so it reaches any receiver
        // registered for that action.
        Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        this.context.sendBroadcast(intentUpdateMessages);
    }

    /**
     * Restores the labels and stored group to the names they had before the constructor ran.
     */
    public void onError(RenameGroupResponse response) {
        mTvRecepientName.setText(previousRecepientName);
        mTvGroupName.setText(previousGroupName);
        GroupData groupData = SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(roomId);
        if (groupData != null){
            // The stored group gets the group label's previous text, not the recipient label's.
            groupData.setRoomName(previousGroupName);
        }
        SToast.showFast(this.context.getResources().getString(R.string.action_failed));
    }
}
