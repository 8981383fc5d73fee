package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.viewer.login.AutoLoginActivity;
import im.sum.viewer.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class AutoLoginTest {

    @Test
    public void savedSessionsLogIn() {
        Server.start().register("alice", "secret123");
        Server.start().register("bob.b", "secret456");
        MainActivity main = Steps.logIn("alice", "secret123", true);

        // The start again: the main screen is closed and the launcher started anew, while the
        // Application with its saved state stays. The saved session logs in without typing.
        main.finish();
        Activity login = Start.launch();
        main = Ui.next(MainActivity.class);
        assertEquals("alice", ((TextView) login.findViewById(R.id.auth_login)).getText().toString());

        // After an exit the saved login is offered.
        exit(main);
        AutoLoginActivity offer = Ui.next(AutoLoginActivity.class);
        choose(offer, "alice");
        main = Ui.next(MainActivity.class);
        assertEquals("alice", Steps.current());

        // With several saved accounts the user chooses one.
        main = Steps.addByLogin(main, "bob.b", "secret456");
        exit(main);
        AutoLoginActivity chooser = Ui.next(AutoLoginActivity.class);
        assertEquals(2, ((ListView) chooser.findViewById(R.id.lv_account_list)).getAdapter().getCount());
        choose(chooser, "bob.b");
        Ui.next(MainActivity.class);
        assertEquals("bob.b", Steps.current());
        assertEquals(1, Steps.accounts());
    }

    /** Exit from the contacts menu; the login screen comes back. */
    private static void exit(MainActivity main) {
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        Ui.idle();
        Ui.click(main, R.id.top_panel_menu_btn);
        main.findViewById(R.id.rl_exit).performClick();
        Ui.next(LoginActivity.class);
    }

    private static void choose(AutoLoginActivity screen, String login) {
        ListView list = (ListView) screen.findViewById(R.id.lv_account_list);
        Ui.waitFor("saved " + login, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (login.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                    list.performItemClick(row, i, i);
                    return true;
                }
            }
            return false;
        });
    }
}
