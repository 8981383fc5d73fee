package im.sum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import im.sum.chat.R;
import im.sum.viewer.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A new user, with no saved account, starts the app and sees the login form. */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void newUserSeesLoginForm() {
        Activity a = Start.launch();
        assertEquals(LoginActivity.class, a.getClass());
        EditText login = (EditText) a.findViewById(R.id.auth_login);
        EditText password = (EditText) a.findViewById(R.id.auth_password);
        for (View v : new View[] {login, password, a.findViewById(R.id.btnSignIn), a.findViewById(R.id.btnSignUp)}) {
            assertTrue(v.isShown());
        }
        assertEquals("", login.getText().toString());
    }
}
