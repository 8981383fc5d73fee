/*
 * Checks the login form against a server set up by the test. A registered login and password reach
 * the main screen. An empty form or a wrong password keeps the login screen open.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class LoginTest {

    @Test
    public void logInWithLoginAndPassword() {
        Server.start().register("alice", "secret123");
        Activity login = Start.launch();
        Ui.type(login, R.id.auth_login, "alice");
        Ui.type(login, R.id.auth_password, "secret123");
        Ui.click(login, R.id.btnSignIn);
        MainActivity main = Ui.next(MainActivity.class);
        assertNotNull(main);
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnForm() {
        Server.start().register("carol", "secret123");
        // The connected launch waits for the register socket, so the form's requests below have a
        // connection to go out on.
        Activity login = Screens.launchConnected();
        TextView informer = (TextView) login.findViewById(R.id.tv_informer);
        Ui.click(login, R.id.btnSignIn);
        // With both fields empty, the informer shows the minimum-length message.
        assertEquals(login.getString(R.string.must_be_at_least_4), informer.getText().toString());

        Ui.type(login, R.id.auth_login, "carol");
        Ui.type(login, R.id.auth_password, "wrong123");
        Ui.click(login, R.id.btnSignIn);
        Ui.waitFor("wrong password", () -> login.getString(R.string.wrong_password).equals(informer.getText().toString()));
        assertFalse(login.isFinishing());
        Intent started;
        // Every activity started meanwhile must have no component, so none of the app's own
        // screens was opened after the wrong password.
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }
    }
}
