/*
 * Signs in two accounts and checks three things from the contacts menu. A tap on the contact list
 * closes the open menu. The feedback item starts the feedback activity with a url extra holding a
 * fixed string. Exit starts the login screen, finishes the main screen and removes both accounts.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;
import im.sum.viewer.login.LoginActivity;
import im.sum.viewer.messages.Chats;

import java.time.Duration;

import net.hockeyapp.android.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The contacts menu: feedback, then exit, which signs every account out. */
@RunWith(AppRunner.class)
public class MenuTest {

    @Test
    public void feedbackAndExit() {
        Contacts.register("olga", "paul");
        Contacts.logIn("olga");
        MainActivity main = Chats.addAccount("paul", "secret123");

        // The menu opened by mistake closes with a tap beside it.
        Ui.waitFor("contacts tab", () -> main.findViewById(R.id.top_panel_menu_btn) != null);
        Ui.click(main, R.id.top_panel_menu_btn);
        Ui.click(main, R.id.list_main_contact);
        assertFalse(main.findViewById(R.id.menu_layout).isShown());
        // Advancing the main looper's clock by a second runs tasks the tap scheduled within that
        // time, before the menu is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Contacts.menu(main, R.id.rl_feedback);
        Intent feedback = Contacts.started();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("url").contains("5f3c1a9e7b2d4068a1c9e0f2b7d34a86"));

        Contacts.menu(main, R.id.rl_exit);
        assertEquals(LoginActivity.class.getName(), Contacts.started().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // One entry remains although neither olga nor paul can be found, so the remaining entry is
        // neither of the two signed-in accounts.
        assertEquals(1, SUMApplication.app().getAccountManager().getCurrentAccountsListSize());
        assertEquals(null, SUMApplication.app().getAccountManager().getAccount("olga"));
        assertEquals(null, SUMApplication.app().getAccountManager().getAccount("paul"));
    }
}
