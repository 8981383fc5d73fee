/*
 * Checks the limit on passphrase checks. A key is first set for the account from outside with a
 * known phrase. The verify page is then fed a wrong phrase six times, and each dialog's text is
 * compared with the notice expected for that try. After the sixth try even the right phrase gets
 * the block text, and the account stays unverified. The verify helper waits for the check button
 * before and after each try and dismisses each dialog, so every answer read comes from a new
 * dialog.
 */
package im.sum.viewer.settings.keysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class KeyCheckTriesTest {

    /** Wrong passphrases are counted; the sixth blocks the check, even for the right one. */
    @Test
    public void wrongPassphrasesBlockTheKeyCheck() {
        MainActivity main = SettingsSteps.logInNew("lockuser");
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        // The key has to exist on the server before the set-up screen opens, because the test then
        // waits for that screen's verify button to be enabled.
        Keys.setKeyElsewhere(account, "right phrase");
        KeySetupActivity check = Keys.openKeySetup(main);
        Ui.waitFor("key set-up", () -> check.findViewById(R.id.crypto_veryfy_btn).isEnabled());
        Ui.click(check, R.id.crypto_veryfy_btn);
        Ui.waitFor("verify page", () -> check.findViewById(R.id.et_verify_field) != null);

        String told = null;
        // Try 1 expects one_try_notice with 1, tries 2 to 4 expect invalid_notice with the try
        // number, and try 5 expects last_try_notice with 5. Try 6 has no branch here; its text
        // stays in told and is checked against the block text below.
        for (int tries = 1; tries <= 6; tries++) {
            told = verify(check, "wrong phrase");
            if (tries == 1) {
                assertEquals(check.getString(R.string.ok_status_one_try_notice, 1), told);
            } else if (tries < 5) {
                assertEquals(check.getString(R.string.ok_status_invalid_notice, tries), told);
            } else if (tries == 5) {
                assertEquals(check.getString(R.string.ok_status_last_try_notice, 5), told);
            }
        }
        String blocked = check.getString(R.string.ok_status_block_time);
        // Only the start is compared, so anything the dialog adds after the block text is not
        // checked.
        assertTrue(told, told.startsWith(blocked));
        assertTrue(verify(check, "right phrase").startsWith(blocked));
        assertFalse(account.isKeyVerified());
    }

    /** Types the passphrase, checks it and returns what the dialog then tells. */
    private static String verify(KeySetupActivity check, String passphrase) {
        Ui.waitFor("check button", () -> check.findViewById(R.id.btn_check_my_key).isEnabled());
        Ui.type(check, R.id.et_verify_field, passphrase);
        Ui.click(check, R.id.btn_check_my_key);
        // Both conditions are needed. The button is re-enabled once the check has finished, and
        // the latest dialog shows only once the app has put up a new answer, since the previous
        // one was dismissed.
        Ui.waitFor("answer", () -> check.findViewById(R.id.btn_check_my_key).isEnabled()
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String told = told();
        // Dismissing after reading leaves the latest dialog not showing, which keeps the next
        // call's wait from returning this same answer.
        ShadowDialog.getLatestDialog().dismiss();
        return told;
    }

    /**
     * Reads from whatever dialog is latest; with no dialog yet this throws NullPointerException,
     * so it is only called after the wait above.
     */
    private static String told() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sms_text)).getText().toString();
    }
}
