/*
 * Handles the server's reply to sending one chat message by keeping the message's status, status
 * text and database id in step with the reply and redrawing the chat list. A timeout marks the
 * message as resending and registers the request again. An error resends the same request while
 * attempts remain. Both a success and a final failure hand the reply to the MessageQueueControl so
 * the next queued message can go.
 */
package im.sum.viewer.messages.chatcomponents.messages;

import android.widget.ListView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.R;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.messages.ChatMessagesActivity;

public final class SendMessageInvoker extends AbstractInvoker<SendDataResponse> {

    private final SMessage mMessItem;
    private final MessageQueueControl messageQueueControl;
    private AbstractJMessage request;
    /**
     * Resend budget used by onError: errors 1 to 10 each resend and count it down to 0, and the
     * 11th error takes it to -1 and advances the queue.
     */
    private int countAttempt = 10;
    private Account account;
    private ChatMessagesActivity chatMessagesActivity;

    public SendMessageInvoker(ChatMessagesActivity chatMessagesActivity, SMessage mMessItem, AbstractJMessage request, MessageQueueControl messageQueueControl) {
        this.chatMessagesActivity = chatMessagesActivity;
        this.messageQueueControl = messageQueueControl;
        this.mMessItem = mMessItem;
        this.request = request;
        account = SUMApplication.app().getCurrentAccount();
    }

    @Override
    public void onSynchronHandling(SendDataResponse response) {
        if(response.isSuccess()) {
            // Stores the server-side id as soon as a successful reply is handled synchronously;
            // onSuccess writes the same id again.
            mMessItem.setId(response.getParameter(SendDataResponse.Struct.DB_ID));
        }
    }

    @Override
    public void onSuccess(SendDataResponse response) {
        Log.d("v2mess", "message successfully sended " + response.getID());
        mMessItem.setMessageStatus(SMessage.MessageStatus.SENT);
        String received = chatMessagesActivity.getResources().getString(R.string.msg_status_sent);
        mMessItem.setReceivedStatus(received);
        mMessItem.setId(response.getParameter(SendDataResponse.Struct.DB_ID));

        if (chatMessagesActivity != null) {
            // Always-scroll mode keeps the newest rows in view while the status change is redrawn,
            // and invalidateViews also rebuilds the visible rows.
            chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            chatMessagesActivity.getAdapter().notifyDataSetChanged();
            chatMessagesActivity.mList.invalidateViews();
        } else {
            Log.d("TestQueue", SendMessageInvoker.class.getSimpleName() + " 54 ");
        }

        // Success advances the queue. onError advances it only after the last resend has failed,
        // so the queue does not advance while resends run.
        messageQueueControl.next(response);
    }

    @Override
    public void onError(SendDataResponse response) {
        Log.d("v2mess", "message error" + response.getID());
        mMessItem.setMessageStatus(SMessage.MessageStatus.ERROR);
        String error = chatMessagesActivity.getResources().getString(R.string.common_error);
        mMessItem.setReceivedStatus(error);

        if (chatMessagesActivity != null) {
            chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            chatMessagesActivity.getAdapter().notifyDataSetChanged();
        } else {
            Log.d("TestQueue", MessageQueueControl.class.getSimpleName() + " 69");
        }

        // retry sending while attempts remain
        if (countAttempt-- > 0) {
            // Resends the same request object on the messages connection of the account that was
            // current when this invoker was built.
            request.execute(account.getConnections().getMessagesClient());
        }
        if(countAttempt < 0){
            // every resend failed, so the queue moves on to the next message
            messageQueueControl.next(response);
        }
    }

    @Override
    public void onResponseTimeOut(AbstractJMessage request) {
        Log.d("v2mess", "message timeOut" + request.getID());
        // Registers the request again under its id with the shared executor before the status
        // changes.
        RequestsExecutor.getInstance().addCallBack(request.getID(), request);
        if(chatMessagesActivity != null){
            // The status change and redraw are posted to the UI thread, because list adapters must
            // be notified there.
            chatMessagesActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMessItem.setMessageStatus(SMessage.MessageStatus.RESENDING);
                    mMessItem.setReceivedStatus(chatMessagesActivity.getString(R.string.msg_status_resending));
                    chatMessagesActivity.getAdapter().notifyDataSetChanged();
                }
            });
        }else{
            Log.d("TestQueue", MessageQueueControl.class.getSimpleName() + " 92");
        }

    }

}
