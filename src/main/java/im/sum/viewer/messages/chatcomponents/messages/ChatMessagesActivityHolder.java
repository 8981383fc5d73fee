package im.sum.viewer.messages.chatcomponents.messages;

import im.sum.viewer.messages.ChatMessagesActivity;

import java.lang.ref.WeakReference;

/**
 * Remembers the chat screen created last. The reference is weak, so a destroyed screen can be
 * collected.
 */
public class ChatMessagesActivityHolder {

    private static WeakReference<ChatMessagesActivity> current = new WeakReference<>(null);

    public static void setCurrentActivity(ChatMessagesActivity activity) {
        current = new WeakReference<>(activity);
    }

    public static ChatMessagesActivity getInstance() {
        return current.get();
    }
}
