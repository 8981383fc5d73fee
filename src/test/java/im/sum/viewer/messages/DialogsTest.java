package im.sum.viewer.messages;

import android.widget.ListView;
import android.widget.TabHost;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.MessagesItem;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class DialogsTest {

    @Test
    public void dialogsListShowsUnreadAndOpensTheChat() {
        Chats.friends("carol", "david");
        Chats.logIn("carol", "secret123");
        MainActivity bob = Chats.addAccount("david", "secret456");
        Chats.send(Chats.openChat(bob, "carol"), "are you there");

        MainActivity alice = Chats.switchTo(1);
        ((TabHost) alice.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Ui.waitFor("messages tab", () -> alice.findViewById(R.id.lvMessagesSingle) != null);
        ListView dialogs = (ListView) alice.findViewById(R.id.lvMessagesSingle);
        Ui.waitFor("david's dialog with one unread", () -> dialogs.getAdapter() != null && dialogs.getAdapter().getCount() == 1
                && "david".equals(((MessagesItem) dialogs.getAdapter().getItem(0)).getUsername())
                && ((MessagesItem) dialogs.getAdapter().getItem(0)).getNumOfUnreadedMessages() == 1);
        dialogs.performItemClick(null, 0, 0);
        ChatMessagesActivity chat = Ui.next(ChatMessagesActivity.class);
        Ui.waitFor("message shown", () -> Chats.shows(chat, "are you there"));
    }
}
