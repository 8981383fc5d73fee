package im.sum.viewer.login;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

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
}
