/*
 * Checks a plain chat between two accounts in one app: blank text adds no row, the sender sees its
 * own message, and the receiver's history shows the text along with a date row.
 */
package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ChatTest {

    @Test
    public void textGoesToTheOtherAccount() {
        Chats.friends("alice", "bobby");
        Chats.logIn("alice", "secret123");
        MainActivity bob = Chats.addAccount("bobby", "secret456");
        ChatMessagesActivity chat = Chats.openChat(bob, "alice");
        int rows = Chats.rows(chat);
        // Three spaces count as empty, so the row count must stay the same.
        Chats.send(chat, "   ");
        assertEquals("an empty message is not sent", rows, Chats.rows(chat));
        Chats.send(chat, "hello alice");
        Ui.waitFor("own message shown", () -> Chats.shows(chat, "hello alice"));

        // Slot 1 is alice, the first account signed in.
        ChatMessagesActivity other = Chats.openChat(Chats.switchTo(1), "bobby");
        Ui.waitFor("message arrived", () -> Chats.shows(other, "hello alice"));
        assertTrue("history has a date row", Chats.hasDateRow(other));
    }
}
