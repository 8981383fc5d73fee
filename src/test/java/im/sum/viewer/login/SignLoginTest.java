/*
 * Drives sign-up under Robolectric, starting from the connected login screen. Two tests register a
 * new login and end on the main screen after the welcome screen's begin button: one with a login
 * and password, the other also filling the magic word and its hint. A third test checks that
 * submit stays disabled in two cases: for a login the device refuses, and for one the server
 * already holds.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class SignLoginTest {

    @Test
    public void registerWithLoginAndPassword() {
        Activity login = Screens.launchConnected();
        Ui.click(login, R.id.btnSignUp);
        SignActivity sign = Ui.next(SignActivity.class);
        Screens.fillSignForm(sign, "dave.new", "secret123");
        Ui.click(sign, R.id.submit);
        SignWelcomeActivity welcome = Ui.next(SignWelcomeActivity.class);
        Ui.click(welcome, R.id.btnBeginToUse);
        assertNotNull(Ui.next(MainActivity.class));
    }

    @Test
    public void registerWithMagicWord() {
        Activity login = Screens.launchConnected();
        Ui.click(login, R.id.btnSignUp);
        SignActivity sign = Ui.next(SignActivity.class);
        Screens.fillSignForm(sign, "frank.magic", "secret123");
        // The magic word and hint are filled after tapping the recommended row, and this path ends
        // with button_next instead of submit.
        Ui.click(sign, R.id.row_recommended);
        Ui.type(sign, R.id.et_magic_word, "my magic");
        Ui.type(sign, R.id.et_magic_hint, "the hint");
        Ui.click(sign, R.id.button_next);
        SignWelcomeActivity welcome = Ui.next(SignWelcomeActivity.class);
        Ui.click(welcome, R.id.btnBeginToUse);
        assertNotNull(Ui.next(MainActivity.class));
    }

    @Test
    public void malformedOrTakenLoginIsRefused() {
        // The login is registered before the screen opens, so that the second half can hit a login
        // the server already holds.
        Server.start().register("erin.taken", "secret123");
        Activity login = Screens.launchConnected();
        Ui.click(login, R.id.btnSignUp);
        SignActivity sign = Ui.next(SignActivity.class);
        // A double dot inside is refused on the device.
        Ui.type(sign, R.id.et_login, "ab..cd");
        Ui.type(sign, R.id.et_password, "");
        ImageView informer = (ImageView) sign.findViewById(R.id.iv_login_informer);
        // The wait needs the informer shown and the progress view hidden. That way the icon is
        // read from a finished check, not one still running.
        Ui.waitFor("login verdict", () -> informer.getVisibility() == View.VISIBLE
                && sign.findViewById(R.id.progress_login).getVisibility() != View.VISIBLE);
        // getCreatedFromResId gives the drawable resource the informer was loaded from, so the
        // error icon is told apart from any other icon set on the same view.
        assertEquals(R.drawable.error, shadowOf(informer.getDrawable()).getCreatedFromResId());
        Ui.type(sign, R.id.et_password, "secret123");
        Ui.type(sign, R.id.et_pass_retype, "secret123");
        // Both password fields hold the same value here, so the disabled submit comes from the
        // refused login alone.
        assertFalse(sign.findViewById(R.id.submit).isEnabled());

        // A taken one by the server.
        Ui.type(sign, R.id.et_login, "erin.taken");
        Ui.type(sign, R.id.et_password, "secret123");
        TextView message = (TextView) sign.findViewById(R.id.system_message);
        // This verdict comes as text, not an icon: the system message must equal the activity's
        // own login_busy string.
        Ui.waitFor("login busy", () -> sign.getString(R.string.login_busy).equals(message.getText().toString()));
        Ui.type(sign, R.id.et_pass_retype, "secret123");
        assertFalse(sign.findViewById(R.id.submit).isEnabled());
    }
}
