/*
 * Takes one account through the PIN settings and then the lock screen. After sign-in, the settings
 * screen sets an app PIN, turns it off by entering the old PIN, sets a new one, and adds fake and
 * destroy PINs. Each check of the lock screen then leaves the main screen and comes back past the
 * lock delay. The home field keeps one main-screen controller across these returns, so every lock
 * comes from the same activity's lifecycle. The destroy PIN ends at a login screen that refuses
 * the account.
 */
package im.sum.viewer.pincodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Server;

@RunWith(AppRunner.class)
public class PinTest {

    @Test
    public void setChangeAndUnlock() throws Exception {
        Server.start().register("alice", "secret123");
        Activity login = Start.launch();
        Ui.type(login, R.id.auth_login, "alice");
        Ui.type(login, R.id.auth_password, "secret123");
        Ui.click(login, R.id.btnSignIn);
        MainActivity first = Ui.next(MainActivity.class);
        Account alice = SUMApplication.app().getAccountManager().getCurrentAccount();

        // The settings: the app PIN, then changed (old PIN, new PIN), then the fake and destroy PINs.
        ((android.widget.TabHost) first.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Ui.waitFor("settings", () -> first.findViewById(R.id.fragment_settings_ll_pincode_setting) != null);
        Ui.click(first, R.id.fragment_settings_ll_pincode_setting);
        PinCodeSettingActivity pins = Ui.next(PinCodeSettingActivity.class);
        setPin(pins, R.id.mToggleButton, R.id.flPin, "1234");
        assertTrue(alice.isAppPinCodeStatus());
        // With a PIN already on, the form asks for the old PIN. Entering it switches the PIN off,
        // so a new one can be set afterwards.
        EditText old = waitForField(pins, R.id.flPin, R.id.et_old_pin);
        old.setText("1234");
        old.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.idle();
        assertFalse(alice.isAppPinCodeStatus());
        setPin(pins, R.id.mToggleButton, R.id.flPin, "5678");
        assertEquals("5678", alice.getAppPinCode());
        setPin(pins, R.id.mToggleFake, R.id.flFake, "1111");
        setPin(pins, R.id.mToggleDestroy, R.id.flDestroy, "2222");
        assertTrue(alice.isAppFakePinStatus() && alice.isAppDestroyPinStatus());
        pins.finish();

        // Back to the app after a while: the lock screen. A wrong PIN is refused, the fake PIN
        // opens the fake mode, the PIN the real one, the destroy PIN signs out for good.
        PinCodeScreenActivity lock = returnToMain();
        enter(lock, "9999");
        assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_invalid_pin_code).getVisibility());
        assertFalse(lock.isFinishing());
        // The fake PIN finishes the lock screen with fake mode on, and the real PIN on the next
        // return turns fake mode off again.
        enter(lock, "1111");
        assertTrue(lock.isFinishing() && alice.isFakeActivated());
        lock = returnToMain();
        enter(lock, "5678");
        assertTrue(lock.isFinishing());
        assertFalse(alice.isFakeActivated());
        lock = returnToMain();
        // After the destroy PIN the next screen is the login screen, and the current account has
        // no login.
        enter(lock, "2222");
        LoginActivity again = Ui.next(LoginActivity.class);
        assertEquals(null, SUMApplication.app().getAccountManager().getCurrentAccount().getLogin());

        // The destroyed account is refused, even with its password.
        Ui.type(again, R.id.auth_login, "alice");
        Ui.type(again, R.id.auth_password, "secret123");
        Ui.click(again, R.id.btnSignIn);
        TextView inform = (TextView) again.findViewById(R.id.tv_informer);
        // The refusal is read from the informer text, which must equal the not_confirmed string.
        Ui.waitFor("login refused", () -> again.getString(R.string.not_confirmed).equals(inform.getText().toString()));
        assertEquals(null, SUMApplication.app().getAccountManager().getCurrentAccount().getLogin());
    }

    /**
     * Serves all three PIN frames. The toggle is clicked only when it is off, since clicking an on
     * toggle would switch it off. The PIN goes into both fields, and DONE on the verify field
     * submits it.
     */
    private static void setPin(PinCodeSettingActivity pins, int toggle, int frame, String pin) {
        Ui.waitFor("PIN form", () -> pins.findViewById(frame).findViewById(R.id.etPinCode) != null);
        if (!((android.widget.ToggleButton) pins.findViewById(toggle)).isChecked()) {
            Ui.click(pins, toggle);
        }
        EditText first = waitForField(pins, frame, R.id.etPinCode);
        EditText verify = (EditText) pins.findViewById(frame).findViewById(R.id.etPinCodeVerify);
        first.setText(pin);
        // The editor actions are fired directly on the fields rather than through a keyboard.
        first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        verify.setText(pin);
        verify.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.idle();
    }

    /**
     * Waits until the field both exists and is enabled, then looks it up again for the caller.
     */
    private static EditText waitForField(Activity a, int frame, int field) {
        Ui.waitFor("field in frame", () -> {
            View v = a.findViewById(frame).findViewById(field);
            return v != null && v.isEnabled();
        });
        return (EditText) a.findViewById(frame).findViewById(field);
    }

    /**
     * Created on the first return and reused afterwards, so every lock comes from the same main
     * activity going to the background and back.
     */
    private ActivityController<MainActivity> home;

    /** The user leaves the main screen for longer than the lock allows, then comes back to it. */
    private PinCodeScreenActivity returnToMain() throws InterruptedException {
        if (home == null) {
            home = Robolectric.buildActivity(MainActivity.class, MainActivity.getMainActivity(SUMApplication.app())).setup();
            Ui.idle();
            // Empties the queue of activities started while the main screen came up, so Ui.next
            // later sees only what the return itself starts.
            while (shadowOf(SUMApplication.app()).getNextStartedActivity() != null) {
                // only this test's own return counts
            }
        }
        home.pause().stop();
        // The wait is TIME_PINCODE_REQUEST plus 200 ms, which keeps the time away above the lock's
        // limit.
        Thread.sleep(BaseActivity.TIME_PINCODE_REQUEST + 200);
        home.restart().start().resume();
        return Ui.next(PinCodeScreenActivity.class);
    }

    private static void enter(PinCodeScreenActivity lock, String pin) {
        Ui.type(lock, R.id.et_picode, pin);
        Ui.click(lock, R.id.get_in_btn);
    }
}
