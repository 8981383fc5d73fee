/*
 * Covers the key set-up flow between two befriended accounts signed in to the same app. The peer's
 * key is set from outside first. The user then passes a digit captcha, sets a passphrase and gets
 * a verified key. The test checks the user's key shown as text and as a QR image and delivered to
 * the peer's contact entry. It feeds two scanned texts to the opponent-verify screen: the user's
 * own key, which matches no contact, then the peer's key, which does. Finally it switches to the
 * peer account and verifies its key with the phrase used to set it. Each step relies on the state
 * left by the one before.
 */
package im.sum.viewer.settings.keysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.lang.reflect.Field;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.crypto.JKey;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.messages.Chats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

@RunWith(AppRunner.class)
public class KeysTest {

    @Test
    public void setKeyShowItVerifyAnotherAndCheckOwn() throws Exception {
        Server.start().register("keypeer", "secret123");
        Server.start().register("keyuser", "secret123");
        Server.start().befriend("keypeer", "keyuser");
        Chats.logIn("keypeer", "secret123");
        // At this point the current account is keypeer, which has just logged in, so the peer's
        // key is the one set.
        Keys.setKeyElsewhere(SUMApplication.app().getAccountManager().getCurrentAccount(), "peer phrase");
        // After adding keyuser, the current account is keyuser, as the next line relies on.
        MainActivity main = Chats.addAccount("keyuser", "secret123");
        Account user = SUMApplication.app().getAccountManager().getCurrentAccount();

        // Captcha: a wrong number clears the field, the shown one leads on.
        KeySetupActivity setup = Keys.openKeySetup(main);
        Ui.waitFor("captcha", () -> setup.findViewById(R.id.tvUntiBotData) != null && setup.findViewById(R.id.tvUntiBotData).isShown());
        String captcha = text(setup, R.id.tvUntiBotData);
        // The wrong answer is chosen to differ from the captcha: "124" when the captcha is "123",
        // otherwise "123".
        tapDigits(setup, captcha.equals("123") ? "124" : "123");
        Ui.click(setup, R.id.btnKeyVerify);
        // A wrong number empties the entry field rather than closing the screen.
        assertEquals("", text(setup, R.id.etUntiBotData));
        tapDigits(setup, captcha);
        Ui.click(setup, R.id.btnKeyVerify);
        Ui.waitFor("passphrase page", () -> setup.findViewById(R.id.tvPassphraseUp) != null);
        Ui.type(setup, R.id.tvPassphraseUp, "user phrase");
        Ui.type(setup, R.id.tvPassphraseDown, "user phrase");
        Ui.click(setup, R.id.btnKeySet);
        Ui.waitFor("key set and its signature checked", user::isKeyVerified);
        Ui.waitFor("set-up closed", setup::isFinishing);

        // My key as text and QR code; the other account got it too.
        KeySetupActivity again = Keys.openKeySetup(main);
        Ui.waitFor("key pages", () -> again.findViewById(R.id.key_sucss_my_key) != null);
        Ui.click(again, R.id.key_sucss_my_key);
        MyKeyActivity myKey = Ui.next(MyKeyActivity.class);
        JKey own = new JKey(user.getCryptParams().getPublicJSONKey());
        // The shown text is x and y joined with no separator, so an x of "ab" and a y of "cd" show
        // as "abcd".
        assertEquals(own.getX() + own.getY(), text(myKey, R.id.tv_my_key));
        assertNotNull(((ImageView) myKey.findViewById(R.id.iv_my_key)).getDrawable());
        Account peer = SUMApplication.app().getAccountManager().getAccount("keypeer");
        // String.valueOf turns a key that has not arrived yet into "null", so the poll stays false
        // instead of throwing until the new x shows up.
        Ui.waitFor("new key at the other account", () -> String.valueOf(peer.getContact("keyuser").getPublickey()).contains(own.getX()));

        // The opponent's code: a code that is no contact's key, then the other account's key.
        Ui.click(again, R.id.key_succ_old_key);
        OpponentKeyVerifyActivity verify = Ui.next(OpponentKeyVerifyActivity.class);
        // The user's own key matches none of the user's contacts, so key_search_failer is
        // expected; the OK click closes that dialog before the next scan.
        scan(verify, own.getX() + own.getY());
        TextView answer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_text);
        assertEquals(verify.getString(R.string.key_search_failer), answer.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The peer's key as the user holds it in the contact is what the second scan encodes, and
        // a match names the peer's login at the end of the dialog text.
        JKey theirs = new JKey(user.getContact("keypeer").getPublickey());
        scan(verify, theirs.getX() + theirs.getY());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_text)).getText().toString().endsWith("keypeer"));

        // The other account's key, set on another device, is checked here with its passphrase.
        MainActivity peerMain = Chats.switchTo(SUMApplication.app().getAccountManager().getAccountNumber("keypeer"));
        KeySetupActivity check = Keys.openKeySetup(peerMain);
        Ui.waitFor("key set-up", () -> check.findViewById(R.id.crypto_veryfy_btn).isEnabled());
        Ui.click(check, R.id.crypto_veryfy_btn);
        Ui.waitFor("verify page", () -> check.findViewById(R.id.et_verify_field) != null);
        // The peer's key was set, but on this device it has not yet been checked with its
        // passphrase.
        assertFalse(peer.isKeyVerified());
        Ui.type(check, R.id.et_verify_field, "peer phrase");
        Ui.click(check, R.id.btn_check_my_key);
        Ui.waitFor("key checked", peer::isKeyVerified);
    }

    /** The camera read this text from a QR code. */
    private static void scan(OpponentKeyVerifyActivity verify, String text) throws Exception {
        // The callback sits in a private field reached by reflection, so renaming barcodeCallback
        // makes this throw NoSuchFieldException.
        Field callback = OpponentKeyVerifyActivity.class.getDeclaredField("barcodeCallback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(verify)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        Ui.idle();
    }

    /**
     * Each character picks its button by d - '0', so '7' (55 - 48) gives index 7, btnSeven; a
     * character that is not a digit falls outside 0 to 9 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void tapDigits(Activity a, String digits) {
        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
                R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        for (char d : digits.toCharArray()) {
            a.findViewById(keys[d - '0']).performClick();
        }
        Ui.idle();
    }

    /**
     * Same cast as in the other tests: a view that is not a TextView throws ClassCastException,
     * and a missing one gives NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
