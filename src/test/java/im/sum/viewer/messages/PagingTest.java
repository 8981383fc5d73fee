package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.SMessage;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class PagingTest {

    private static final int SENT = 25;

    @Test
    public void olderMessagesComeOnPullAndUnreadIsCleared() throws Exception {
        Server server = Chats.friends("wanda", "xaver");
        ChatMessagesActivity chat = Chats.openChat(Chats.logIn("wanda", "secret123"), "xaver");
        for (int i = 1; i <= SENT; i++) {
            Chats.send(chat, "note " + i);
        }
        Ui.waitFor("all sent", () -> Chats.sent(chat, "note " + SENT));
        // Xaver reads them on his phone: they are no longer new for him.
        for (int i = 1; i <= SENT; i++) {
            server.send("xaver", "{\"action\":\"Chats\",\"subaction\":\"DeleteNew\",\"id\":\"" + i + "\",\"DBid\":\"" + Chats.message(chat, "note " + i).getId() + "\"}");
        }

        // Xaver signs in later and gets one more while online: that one is unread.
        Chats.addAccount("xaver", "secret456");
        Chats.send(Chats.openChat(Chats.switchTo(1), "xaver"), "note " + (SENT + 1));
        MainActivity xaver = Chats.switchTo(2);
        Ui.waitFor("one unread", () -> Chats.unread(xaver) == 1);

        // The chat opens on the last page; a pull at the top brings the older ones, once each; a second
        // pull goes through to the whole history and adds nothing.
        ChatMessagesActivity read = Chats.openDialog(xaver, R.id.tbtnSingleChat, R.id.lvMessagesSingle, "wanda");
        // The server's last page is twenty messages: notes 7 to 26.
        Ui.waitFor("last page", () -> Chats.shows(read, "note 7") && Chats.shows(read, "note " + (SENT + 1)));
        assertEquals("only the last page", 20, texts(read));
        Ui.waitFor("new-message marker cleared", () -> Chats.message(read, "note " + (SENT + 1)).isReaded());
        pull(read);
        Ui.waitFor("older messages", () -> Chats.shows(read, "note 1"));
        assertEquals(SENT + 1, texts(read));
        pull(read);
        Ui.waitFor("pull done", () -> !((SwipeRefreshLayout) read.findViewById(R.id.myRefresh)).isRefreshing());
        assertEquals(SENT + 1, texts(read));
        assertFalse("the whole history is there: no more pulling", read.findViewById(R.id.myRefresh).isEnabled());

        // Back in the dialogs list, nothing is unread any more.
        MainActivity back = Chats.switchTo(2);
        Ui.waitFor("unread cleared", () -> Chats.unread(back) == 0);
    }

    /** Text rows of the chat. */
    private static int texts(ChatMessagesActivity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SMessage) adapter.getItem(i)).getMessage().startsWith("note ")) {
                count++;
            }
        }
        return count;
    }

    /** The pull-down at the top of the list, as the refresh layout reports it. */
    private static void pull(ChatMessagesActivity chat) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) chat.findViewById(R.id.myRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Ui.idle();
    }
}
