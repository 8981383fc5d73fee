/*
 * Checks that deleting a chat's history from the chat's top menu removes a sent message for good.
 * The second account sends a message to its friend, deletes the history, closes the chat and opens
 * it again, and the message must not reappear.
 */
package im.sum.viewer.messages;

import static org.junit.Assert.assertFalse;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class HistoryTest {

    @Test
    public void deleteHistoryEmptiesTheChatForGood() {
        Chats.friends("gerda", "henry");
        Chats.logIn("gerda", "secret123");
        MainActivity henry = Chats.addAccount("henry", "secret456");
        ChatMessagesActivity chat = Chats.openChat(henry, "gerda");
        Chats.send(chat, "to be forgotten");
        Ui.waitFor("sent", () -> Chats.shows(chat, "to be forgotten") && Chats.sent(chat, "to be forgotten"));

        Ui.click(chat, R.id.top_menu);
        // The drawer slides in only as it is drawn, which the test's screen is not: the button is
        // tapped as it is.
        chat.findViewById(R.id.bt_delete_history).performClick();
        Ui.waitFor("history gone", () -> !Chats.shows(chat, "to be forgotten"));
        chat.finish();
        ChatMessagesActivity again = Chats.openChat(henry, "gerda");
        // Waiting on an absence would pass at once, so the loop runs a fixed three hundred idle
        // passes instead, which gives a reload of the history time to arrive before the check.
        for (int i = 0; i < 300; i++) {
            Ui.idle();
        }
        assertFalse("nothing comes back from the server", Chats.shows(again, "to be forgotten"));
    }
}
