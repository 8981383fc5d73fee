package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.dialogs.activity.AnotherDeviceYNDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.Server;

@RunWith(AppRunner.class)
public class DoubleDeviceTest {

    @Test
    public void signedInOnTwoDevices() throws Exception {
        Server server = Steps.friends();
        // Both logins are in on their other phones too, which still get their pushes.
        server.device("alice", "alice-phone", "alice-token");
        server.device("bob.b", "bob-phone", "bob-token");

        // alice stays signed in here: her data is loaded again.
        MainActivity main = Steps.logIn("alice", "secret123");
        Account alice = SUMApplication.app().getCurrentAccount();
        alice.putOpponentToHistoryMap("bob.b");
        AnotherDeviceYNDialog yes = question("alice");
        assertTrue(((TextView) yes.findViewById(R.id.tvDialogText)).getText().toString().contains("alice"));
        Ui.click(yes, R.id.btnYes);
        assertTrue(yes.isFinishing());
        assertFalse(alice.isOpponentInHistoryMap("bob.b"));
        assertEquals(1, Steps.accounts());

        // bob.b, added as a second account, does not: only his account leaves.
        Steps.addByLogin(main, "bob.b", "secret456");
        AnotherDeviceYNDialog no = question("bob.b");
        Ui.click(no, R.id.btnNo);
        assertTrue(no.isFinishing());
        assertEquals(1, Steps.accounts());
        assertEquals("alice", Steps.current());
    }

    /** The user comes back to the main screen once the server has said so; returns the question for the login. */
    private static AnotherDeviceYNDialog question(String login) {
        Ui.waitFor("double device of " + login, () -> DoubleDeviceAltHandler.getInstance().getEventStorage().containsKey(login));
        Robolectric.buildActivity(MainActivity.class, MainActivity.getMainActivity(SUMApplication.app())).setup();
        Intent[] asked = {null};
        Ui.waitFor("question for " + login, () -> {
            Intent i;
            while ((i = shadowOf(SUMApplication.app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && AnotherDeviceYNDialog.class.getName().equals(i.getComponent().getClassName()) && login.equals(i.getStringExtra("LOGIN"))) {
                    asked[0] = i;
                }
            }
            return asked[0] != null;
        });
        return Robolectric.buildActivity(AnotherDeviceYNDialog.class, asked[0]).setup().get();
    }
}
