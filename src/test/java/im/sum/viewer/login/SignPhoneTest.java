/*
 * Drives the phone branch of sign-up. The first test takes the number the device reports, keeps
 * going through a recreation of the screen while the offer dialog is open, sends an SMS and types
 * back the code the server recorded. The second test first types a wrong code, checks the refusal
 * toast, and checks that no phone welcome screen was started. It then uses the right code,
 * registers the number meanwhile, and checks that the begin button is enabled again with its
 * will_begin label. Two helpers send a tap as raw touch events and find the first text in a view
 * tree.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(AppRunner.class)
public class SignPhoneTest {

    @Test
    public void registerWithPhoneAndSmsCode() {
        String phone = "+15550001111";
        Activity login = Screens.launchConnected();
        Ui.click(login, R.id.btnSignUp);
        SignActivity sign = Ui.next(SignActivity.class);
        Ui.click(sign, R.id.btnLoadSignPhone);
        Ui.waitFor("phone form", () -> sign.findViewById(R.id.etPhone) != null);
        // The device knows its number: a tap on the empty field offers it (DialogRegPhone).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE);
        // The line number is set as 15550001111, without the plus, while the wait after accepting
        // the offer expects the field to read +15550001111. Both permissions are granted
        // beforehand on the application shadow.
        shadowOf((TelephonyManager) sign.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone.substring(1));
        // The empty field is touched with raw down and up events rather than clicked.
        touch(sign.findViewById(R.id.etPhone));
        Ui.waitFor("number offered", () -> ShadowDialog.getLatestDialog() != null);
        // Turned while it asks: the screen is built again, still asking, over its login form.
        Dialog asked = ShadowDialog.getLatestDialog();
        // The dialog shown before recreation is kept so that the wait can tell a dialog from the
        // rebuilt screen apart from the old one. From here on the steps use the returned activity,
        // not sign.
        SignActivity turned = Ui.recreate(sign);
        Ui.waitFor("asked again", () -> ShadowDialog.getLatestDialog() != asked);
        // The repeated offer is dismissed and the phone form is loaded again on the rebuilt
        // screen. A second touch then brings the offer back, and this time its positive button
        // accepts it.
        ShadowDialog.getLatestDialog().dismiss();
        Ui.click(turned, R.id.btnLoadSignPhone);
        Ui.waitFor("phone form again", () -> turned.findViewById(R.id.etPhone) != null);
        View field = turned.findViewById(R.id.etPhone);
        touch(field);
        Ui.waitFor("number offered again", () -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("number taken", () -> phone.equals(((TextView) field).getText().toString()));
        Ui.click(turned, R.id.btnSendSms);
        // The code is read back from the server for this number. The wait covers the time before
        // the send has left a code there.
        Ui.waitFor("SMS code", () -> Server.start().lastSmsCode(phone) != null);
        Ui.type(turned, R.id.etVerifyCode, Server.start().lastSmsCode(phone));
        Ui.click(turned, R.id.btnVerifyCode);
        SignPhoneWelcomeActivity welcome = Ui.next(SignPhoneWelcomeActivity.class);
        Ui.click(welcome, R.id.btnBeginToUse);
        assertNotNull(Ui.next(MainActivity.class));
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        String phone = "+15550003333";
        Activity login = Screens.launchConnected();
        Ui.click(login, R.id.btnSignUp);
        SignActivity sign = Ui.next(SignActivity.class);
        Ui.click(sign, R.id.btnLoadSignPhone);
        Ui.waitFor("phone form", () -> sign.findViewById(R.id.etPhone) != null);
        Ui.type(sign, R.id.etPhone, phone);
        Ui.click(sign, R.id.btnSendSms);
        Ui.waitFor("SMS code", () -> Server.start().lastSmsCode(phone) != null);
        String code = Server.start().lastSmsCode(phone);
        // Only the first character is changed, so the typed code surely differs: 1234 becomes
        // 2234, and 5678 becomes 1678.
        Ui.type(sign, R.id.etVerifyCode, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        Ui.click(sign, R.id.btnVerifyCode);
        // The refusal is matched against mNoPinCode, using the first TextView text found in the
        // toast's view.
        String wrong = sign.getString(R.string.mNoPinCode);
        Ui.waitFor("wrong code", () -> ShadowToast.getLatestToast() != null
                && wrong.equals(text(ShadowToast.getLatestToast().getView())));
        Intent started;
        // Each activity started so far is taken from the application shadow until none is left,
        // and none may be the phone welcome screen.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent() != null
                    && SignPhoneWelcomeActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        // The right code leads on; the number taken meanwhile is refused there, and the button
        // can be tapped again.
        Ui.type(sign, R.id.etVerifyCode, code);
        Ui.click(sign, R.id.btnVerifyCode);
        SignPhoneWelcomeActivity welcome = Ui.next(SignPhoneWelcomeActivity.class);
        // The number is registered only once the welcome screen is up, so the begin tap meets a
        // server that already holds it.
        Server.start().register(phone, "secret123");
        Ui.click(welcome, R.id.btnBeginToUse);
        Button begin = (Button) welcome.findViewById(R.id.btnBeginToUse);
        // After the refused tap the button must become enabled again, and its text must be back to
        // will_begin.
        Ui.waitFor("tap again", () -> begin.isEnabled());
        assertEquals(welcome.getString(R.string.will_begin), begin.getText().toString());
    }

    /**
     * Down and up share one timestamp for both down time and event time. They land at (5, 5) in
     * the view's own coordinates, inside any field larger than five pixels each way.
     */
    private static void touch(View field) {
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Depth-first in child order: returns the first TextView's text, or null when there is none. A
     * view that is neither a TextView nor a ViewGroup fails the loop condition at once and gives
     * null.
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
