package im.sum.viewer.messages.chatma.callbacks;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.groups.responce.RenameGroupResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;

/**
 * Applies the rename locally at construction, before the server answers, and confirms it on
 * success.
 */
public abstract class GroupRenameInvoker extends AbstractInvoker<RenameGroupResponse> {

    Context context;

    String roomName;
    String roomId;
    TextView mTvRecepientName;

    public GroupRenameInvoker(String roomName, String roomId,TextView mTvRecepientName, TextView mTvGroupName, Context context) {

        this.context = context;
        this.roomName = roomName;
        this.roomId = roomId;
        this.mTvRecepientName = mTvRecepientName;

        mTvRecepientName.setText(roomName);
        mTvGroupName.setText(roomName);
        // getGroup(roomId) must be non-null here. Unlike onSuccess, there is no null check.
        SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(roomId).setRoomName(roomName);

    }

    public void onSuccess(RenameGroupResponse response) {
        // set room name
        mTvRecepientName.setText(roomName);

        Account currentAccount = SUMApplication.app().getAccountManager().getCurrentAccount();

        GroupData groupData = currentAccount.getGroup(roomId);
        if (groupData != null){
            groupData.setRoomName(roomName);
        }

        SToast.showFast(this.context.getResources().getString(2131427709));

        // Lets receivers registered for this action refresh their message lists with the new name.
        Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        this.context.sendBroadcast(intentUpdateMessages);
    }

    /**
     * The labels and stored group keep the name set in the constructor. Nothing is restored here.
     */
    public void onError(RenameGroupResponse response) {
        SToast.showFast(this.context.getResources().getString(2131427682));
    }
}
