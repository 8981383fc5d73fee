package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.viewer.dialogs.activity.AnotherDeviceDialog;
import im.sum.viewer.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class AnotherDeviceTest {

    @Test
    public void signedOutWhenTheLoginEntersElsewhere() {
        Server server = Steps.friends();
        Steps.logIn("alice", "secret123");

        // alice logs in on her tablet: this device is told, counts down, and OK signs her out here.
        server.enter("alice", "alice-tablet");
        AnotherDeviceDialog first = shown("alice");
        TextView timer = (TextView) first.findViewById(R.id.tv_dialog_timer);
        Ui.waitFor("countdown", () -> "5".equals(timer.getText().toString()));
        Ui.click(first, R.id.btn_ok);
        Ui.next(LoginActivity.class);

        // Logging in again on this device raises nothing; bob.b, the second account, is signed in
        // elsewhere too, and the end of the countdown signs out only him.
        MainActivity main = Steps.logIn("alice", "secret123");
        Steps.addByLogin(main, "bob.b", "secret456");
        server.enter("bob.b", "bob-tablet");
        AnotherDeviceDialog second = shown("bob.b");
        Ui.waitFor("end of the countdown", second::isFinishing);
        assertEquals(1, Steps.accounts());
        assertEquals("alice", Steps.current());
    }

    /** The next dialog the app starts; it names the login. */
    private static AnotherDeviceDialog shown(String login) {
        AnotherDeviceDialog dialog = Ui.next(AnotherDeviceDialog.class);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString().contains(login));
        return dialog;
    }
}
