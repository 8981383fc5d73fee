/*
 * Runs Start's launch on a fresh app and checks that the first screen is LoginActivity. The login
 * and password fields and the sign-in and sign-up buttons must be visible and laid out, and the
 * login field must be empty. The screenshot Start writes must have the window's size.
 */
package im.sum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import im.sum.chat.R;
import im.sum.viewer.login.LoginActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** A new user, with no saved account, starts the app and sees the login form. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void newUserSeesLoginForm() throws Exception {
        Start start = new Start();
        start.start();
        Activity a = start.activity;
        assertEquals(LoginActivity.class, a.getClass());
        EditText login = (EditText) a.findViewById(R.id.auth_login);
        EditText password = (EditText) a.findViewById(R.id.auth_password);
        for (View v : new View[] {login, password, a.findViewById(R.id.btnSignIn), a.findViewById(R.id.btnSignUp)}) {
            // A width above zero shows that the view was laid out, not just marked visible.
            assertTrue(v.isShown() && v.getWidth() > 0);
        }
        assertEquals("", login.getText().toString());
        // Reads the file that start() wrote a moment ago, so these size checks compare that
        // screenshot against the same screen.
        BufferedImage shot = ImageIO.read(new File("target/start.png"));
        View screen = a.getWindow().getDecorView();
        assertEquals(screen.getWidth(), shot.getWidth());
        assertEquals(screen.getHeight(), shot.getHeight());
    }
}
