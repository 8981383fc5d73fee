/*
 * Lets the user rewrite the text of an already sent chat message and sends the change to the
 * server. The constructor saves the message and its original text, then at once shows an
 * AlertDialog whose EditText holds the current text. Confirming opens a progress dialog, stores
 * the typed text and branches on whether the message belongs to a group. Group edits go through
 * createeditGroupRequest and createGroupData, one-to-one edits through createEditRequest, and
 * either may pass through an encryption process first. A SendMessageInvoker on the request then
 * updates the message and refreshes the adapter on success, or puts the original text back on
 * error.
 */
package im.sum.viewer.messages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.groups.request.EditMessageGroupsRequest;
import im.sum.data_types.api.groups.request.SendDataGroups;
import im.sum.data_types.api.messagesV2.EditMessageRequest;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.data_types.api.messagesV2.SendDataResponse;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.grouputiles.GroupEncryptionProcess;
import im.sum.viewer.guiprocessing.EncryptEditProcess;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.list_adapters.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for editing already sent messages
 */
public class EditMessageDialog {

    private Context context;
    private SMessage oldMessage;
    /**
     * Saved at construction so onError can restore it after the group path has already overwritten
     * the message text.
     */
    private String oldText;
    private ChatMessagesAdapter adapter;
    private static final String TAG = EditMessageDialog.class.getSimpleName();
    private EditText input;
    /**
     * Raw text read from the field on confirm; onSuccess writes this value into the message, not
     * the JSON-escaped copy built for the request.
     */
    private String newMessage;

    /**
     * Created only when the positive button is pressed, before any request is built, so the
     * invoker callbacks always find it set.
     */
    private ProgressDialog progressDialog;

    public EditMessageDialog(Context context, SMessage oldMessage, ChatMessagesAdapter adapter) {
        this.context = context;
        this.oldMessage = oldMessage;
        this.adapter = adapter;
         oldText = oldMessage.getMessage();
        Log.d(TAG, "oldMessage:" + oldMessage);
        // Showing the dialog is a side effect of construction, so creating the object is enough to
        // start the edit flow.
        showDialog();
    }

/**
 * method which create and show dialog for the messages editing
 */
    private void showDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getString(R.string.edit_message_title));

        alertDialog.setMessage(context.getString(R.string.edit_message_alert));

        input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setText(oldMessage.getMessage());
        input.setLayoutParams(lp);
        alertDialog.setView(input);


        alertDialog.setPositiveButton(context.getString(R.string.str_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the edit dialog before the progress dialog appears; the EditText
                        // field is still read afterwards by the request builders.
                        dialog.cancel();
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle(R.string.prog_loading);
                        progressDialog.setMessage(context.getString(R.string.edit_message_changes));
                        progressDialog.show();
                        newMessage = input.getText().toString();

                        // The group flag on the message picks the request type: an
                        // EditMessageGroupsRequest for a room, or an EditMessageRequest for the
                        // current opponent.
                        if(oldMessage.isGroup()) createeditGroupRequest();
                        else createEditRequest();
                    }
                });

        alertDialog.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });



        alertDialog.show();
    }


/**
 * method which create EditMessageGroupsRequest for sending messages on the server
 */
    private void createeditGroupRequest(){

        final EditMessageGroupsRequest editGroupRequest = new EditMessageGroupsRequest();

        // The existing message is identified by its id and its group's room id, and keeps its
        // original encryption flag.
        editGroupRequest.setBdID(oldMessage.getId());
        editGroupRequest.setEncrypted(oldMessage.isEncrypted());
        editGroupRequest.setRoomId(oldMessage.getGroupData().getRoomID());
        // The hidden flag follows the chat screen's history-disabled setting at the moment of
        // editing.
        if (ChatMessagesActivity.isHistoryDisabled()) {
            editGroupRequest.setHidden(true);
        } else {
            editGroupRequest.setHidden(false);
        }

        editGroupRequest.setCallBack(new SendMessageInvoker(oldMessage));

        createGroupData(editGroupRequest);
    }

/**
 * method which create SendDataGroups and insert in the EditMessageGroupsRequest
 * @param editGroupRequest initialized EditMessageGroupsRequest
 */
    private void createGroupData( final EditMessageGroupsRequest editGroupRequest){
        // This local shadows the newMessage field; it is the JSON-escaped text that goes into both
        // the message and the payload.
        String newMessage = JSONUtiles.forJSON(input.getText().toString());
        List<String> groupList = new ArrayList<>();
        final Account account = getCurrentAccount();
        GroupData group = oldMessage.getGroupData();

        // The message is changed before the server answers; onError puts oldText back if the
        // request fails.
        oldMessage.setMessage(newMessage);

        // Recipients are the owner followed by every listed group user; the list is used only for
        // the unencrypted payload.
        groupList.add(group.getOwner());
        groupList.addAll( group.getGroupUsers());

        // Encryption runs only when the group is encrypted and the account's key is verified; in
        // every other case the escaped plain text is sent in SendDataGroups.
        if(group.isEncrypted() && account.isKeyVerified()) {

            GroupEncryptionProcess encryptor =
                    new GroupEncryptionProcess(account, group);
            encryptor.setRequest(editGroupRequest);

            // This callback only marks the message as edited with a sending status and refreshes
            // the list; the final status comes from SendMessageInvoker.
            encryptor.setCallBack(new GUICallBack() {
                @Override
                public void finish() {
                    oldMessage.setEdited(true);
                    oldMessage.setReceivedStatus(context.getString(R.string.edit_message_sending));
                    adapter.notifyDataSetChanged();
                }
            });
            // The process is given the request through setRequest and receives the message that
            // already carries the new text.
            encryptor.process(oldMessage);
        }
        else {

            SendDataGroups sendDataGroups = new SendDataGroups(groupList,newMessage);
            editGroupRequest.setData(sendDataGroups);
            editGroupRequest.execute(account.getConnections().getMessagesClient());

        }

    }

/**
 * method which create SendData for sending messages on the server
 * @return  initialized SendData
 */
    private SendData createSendData(){
        // The same escaped text fills both the sender's and the opponent's copy, and the data is
        // marked unencrypted.
        String message=JSONUtiles.forJSON(input.getText().toString());
        SendData messageData = new SendData();
        messageData.setEncrypted(false);
        if (ChatMessagesActivity.isHistoryDisabled()) {
            messageData.setHidden(true);
        } else {
            messageData.setHidden(false);
        }
        messageData.setMy(message);
        messageData.setOpponent(message);

        return messageData;
    }

    /**
     * Creates an EditMessageRequest for the current opponent and sends it,
     * encrypting it first when the key is verified and crypto mode is enabled
     */
    public void createEditRequest(){

        EditMessageRequest editMessageRequest = new EditMessageRequest();
        editMessageRequest.setData(createSendData());
        // The receiver is the globally current opponent from Opponents, not a value read from the
        // message.
        editMessageRequest.setParameters(SendDataRequest.Struct.RECEIVER, Opponents.getOpponent().getLogin());
        editMessageRequest.setData(createSendData());
        editMessageRequest.setBdID(oldMessage.getId());
        editMessageRequest.setCallBack(new SendMessageInvoker(oldMessage));

        // Encrypted editing needs both a verified key on the account and crypto mode on the
        // opponent; otherwise the request is executed directly.
        if (getCurrentAccount().isKeyVerified() && getOpponent().isCryptoModeEnabled()) {

            // The status is set before encryption starts; the callback replaces it with the plain
            // sending status once the process finishes.
            oldMessage.setReceivedStatus(context.getString(R.string.edit_message_sending_encr));
            GUICallBack callBack = new GUICallBack() {
                @Override
                public void finish() {
                    oldMessage.setEdited(true);
                    oldMessage.setReceivedStatus(context.getString(R.string.edit_message_sending));
                    adapter.notifyDataSetChanged();
                }
            };
            EncryptEditProcess encrGUIProcess = new EncryptEditProcess(getCurrentAccount(), callBack);
            encrGUIProcess.process(editMessageRequest);
        } else {
            // The plain path executes the request at once on the current account's messages
            // client.
            editMessageRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
            Log.d("v2mess", "message successfully sended" + editMessageRequest.toString());
        }
    }

/**
 * InvokerCallback class which contain methods witch will call depending on the result api request result
 */
    private final class SendMessageInvoker extends AbstractInvoker<SendDataResponse> {
        /**
         * Each invoker holds the message it was created for; both request builders pass
         * oldMessage.
         */
        private final SMessage mMessItem;
        private SendMessageInvoker(SMessage mMessItem) {
            this.mMessItem = mMessItem;
        }
        @Override
        public void onSynchronHandling(SendDataResponse response) {
            // The server-assigned DB_ID is copied onto the message only when the response reports
            // success.
            if (response.isSuccess()){
                mMessItem.setId(response.getParameter(SendDataResponse.Struct.DB_ID));
            }
        }
        @Override
        public void onSuccess(SendDataResponse response) {
            Log.d("v2mess", "message successfully sended" + response.toString());
            SToast.showFast(context.getString(R.string.edit_message_success));
            // Replaces any escaped text stored by the group path with the raw dialog text and
            // marks the message as edited.
            oldMessage.setMessage(newMessage);
            oldMessage.setEdited(true);
            oldMessage.setReceivedStatus(Resources.Text.MESSAGE_EDITED);
            adapter.notifyDataSetChanged();
            // Dismisses only while the dialog is still visible, so a dialog already closed is left
            // alone.
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        @Override
        public void onError(SendDataResponse response) {
            Log.d("v2mess", "message error sended" + response.toString());
            SToast.showFast(context.getString(R.string.edit_message_fail));
            // Reverts the visible text; the edited flag and status set earlier by an encryption
            // callback are not reset here.
            oldMessage.setMessage(oldText);
            adapter.notifyDataSetChanged();
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private Opponents.Opponent getOpponent() {
        return Opponents.getOpponent();
    }




}
