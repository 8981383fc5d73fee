/*
 * Checks the unread count of a plain dialog whose messages were sent before the receiver signed
 * in. It must be two, stay two after the server drops carol and the client reconnects, and fall to
 * zero once the dialog has been opened.
 */
package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.connections.AccountConnections;
import im.sum.store.SUMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class DialogsTest {

    @Test
    public void messagesSentWhileSignedOutAreUnreadUntilTheChatOpens() throws Exception {
        Server server = Chats.friends("carol", "david");
        ChatMessagesActivity chat = Chats.openChat(Chats.logIn("david", "secret456"), "carol");
        Chats.send(chat, "are you there");
        Chats.send(chat, "call me");
        Ui.waitFor("both sent", () -> Chats.sent(chat, "are you there") && Chats.sent(chat, "call me"));

        // Carol signs in later: both are unread, and a lost connection that comes back counts them once.
        MainActivity carol = Chats.addAccount("carol", "secret123");
        Ui.waitFor("two unread", () -> Chats.unread(carol) == 2);
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        server.drop("carol");
        Ui.waitFor("dropped", () -> !connections.getMessagesClient().isRealConnected());
        Ui.waitFor("reconnected", () -> connections.getMessagesClient().isConnectedSUM);
        // The pause gives any recount after reconnecting time to show before the count is
        // compared.
        Thread.sleep(1000);
        assertEquals(2, Chats.unread(carol));

        ChatMessagesActivity read = Chats.openDialog(carol, R.id.tbtnSingleChat, R.id.lvMessagesSingle, "david");
        Ui.waitFor("messages shown", () -> Chats.shows(read, "are you there") && Chats.shows(read, "call me"));
        // Slot 2 is carol, signed in second; a fresh main screen reads the dialog list again.
        MainActivity back = Chats.switchTo(2);
        Ui.waitFor("unread cleared", () -> Chats.unread(back) == 0);
    }
}
