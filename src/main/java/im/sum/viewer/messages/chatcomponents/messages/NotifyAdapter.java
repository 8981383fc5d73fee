/*
 * Receives broadcasts that refresh the chat screen of the ChatMessagesActivity it was built with,
 * reaching into that activity's list, adapter and chat updater. Intent extras choose whether
 * auto-scroll is switched off or the list jumps to its last row before the adapter redraws. The
 * registration flag is only stored here, for whichever code registers and unregisters the
 * receiver.
 */
package im.sum.viewer.messages.chatcomponents.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import im.sum.viewer.messages.ChatMessagesActivity;

/**
 * Broadcast receiver that refreshes the chat message list.
 */

 public class NotifyAdapter extends BroadcastReceiver {

    private boolean isRegistered = false;
    private ChatMessagesActivity chatMessagesActivity;

    public NotifyAdapter(ChatMessagesActivity chatMessagesActivity){
        this.chatMessagesActivity = chatMessagesActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the activity has an adapter are dropped.
        if (chatMessagesActivity.adapter != null){
            boolean isDisable = intent.getBooleanExtra("TRANSCRIPT_MODE", false);
            if (isDisable){
                chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
            // This check runs after the disable step, so if both extras are true the list ends in
            // always-scroll mode.
            if (intent.getBooleanExtra("SCROLL_TO_DOWN",false)){
                chatMessagesActivity.mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                chatMessagesActivity.mList.setSelection(chatMessagesActivity.mList.getAdapter().getCount() - 1);
            }
            chatMessagesActivity.chatUpdater.complianceNameRules();
            chatMessagesActivity.adapter.notifyDataSetChanged();
        }
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }
}
