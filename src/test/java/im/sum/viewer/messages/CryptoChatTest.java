/*
 * Walks the encrypted chat from key setup to a decrypted read across two accounts on one server.
 * Each key setup first asks for the number it shows (passCaptcha). It then takes a passphrase
 * typed twice (setKey), and ends when the current account reports its key verified. Vilma's first
 * request, made while unpaid, opens a chat with typing disabled and a subscription notice. After
 * setPaid, the same menu item opens a chat she can write in, and Ulric, back in slot 1, reads the
 * message from his crypto dialog list.
 */
package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;
import im.sum.viewer.dialogs.activity.OkDialog;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class CryptoChatTest {

    @Test
    public void encryptedChatWaitsForTheSubscription() {
        Server server = Chats.friends("ulric", "vilma");
        // Only ulric is paid at first, so vilma's first request meets the unpaid case.
        server.setPaid("ulric", true);

        // Ulric sets up his key from the settings; a passphrase too short is refused first.
        MainActivity ulric = Chats.logIn("ulric", "secret123");
        ((TabHost) ulric.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Ui.waitFor("settings tab", () -> ulric.findViewById(R.id.fragment_settings_ll_key_setup) != null);
        Ui.click(ulric, R.id.fragment_settings_ll_key_setup);
        KeySetupActivity setup = passCaptcha(Ui.next(KeySetupActivity.class));
        // abc is too short, so the alert must read message_pin_short; the same screen then takes
        // the real passphrase.
        Ui.type(setup, R.id.tvPassphraseUp, "abc");
        Ui.type(setup, R.id.tvPassphraseDown, "abc");
        Ui.click(setup, R.id.btnKeySet);
        assertEquals(setup.getString(R.string.message_pin_short), ((TextView) setup.findViewById(R.id.tvAlertMessage)).getText().toString());
        setKey(setup, "ulric passphrase");

        // Vilma, unpaid, asks for the encrypted chat: key setup, then a read-only chat.
        MainActivity vilma = Chats.addAccount("vilma", "secret456");
        // Menu item 0 is the encrypted chat. Vilma has no key yet, so key setup comes before the
        // chat opens.
        Chats.contactMenu(vilma, "ulric", 0);
        setKey(passCaptcha(Ui.next(KeySetupActivity.class)), "vilma passphrase");
        ChatMessagesActivity locked = Ui.next(ChatMessagesActivity.class);
        OkDialog notice = Ui.next(OkDialog.class);
        assertEquals(notice.getString(R.string.error_subscription_invalid_text),
                ((TextView) notice.findViewById(R.id.tvDialogText)).getText().toString());
        assertFalse("no typing while unpaid", locked.findViewById(R.id.edit_message).isEnabled());

        // Paid, she writes; Ulric reads it decrypted.
        server.setPaid("vilma", true);
        // Her key is now in place, so this request opens the chat with no key setup before it.
        Chats.contactMenu(vilma, "ulric", 0);
        ChatMessagesActivity chat = Ui.next(ChatMessagesActivity.class);
        Ui.waitFor("typing allowed", () -> chat.findViewById(R.id.edit_message).isEnabled());
        Chats.send(chat, "top secret");
        // sent needs the row to carry a server id other than Integer.MAX_VALUE, so the message has
        // been answered before ulric looks.
        Ui.waitFor("sent", () -> Chats.sent(chat, "top secret"));

        ChatMessagesActivity read = Chats.openDialog(Chats.switchTo(1), R.id.tbtnEncrypted, R.id.lvMessagesCrypto, "vilma");
        assertTrue(read.isCryptoChat());
        Ui.waitFor("decrypted", () -> Chats.shows(read, "top secret"));
    }

    /** Types the number the key setup shows. */
    private static KeySetupActivity passCaptcha(KeySetupActivity setup) {
        // The shown number is copied as-is into the answer field.
        Ui.waitFor("captcha", () -> setup.findViewById(R.id.tvUntiBotData) != null);
        Ui.type(setup, R.id.etUntiBotData, ((TextView) setup.findViewById(R.id.tvUntiBotData)).getText().toString());
        Ui.click(setup, R.id.btnKeyVerify);
        Ui.waitFor("passphrase fields", () -> setup.findViewById(R.id.tvPassphraseUp) != null);
        return setup;
    }

    /** Types the passphrase twice and waits until the server has taken the key. */
    private static void setKey(Activity setup, String passphrase) {
        Ui.type(setup, R.id.tvPassphraseUp, passphrase);
        Ui.type(setup, R.id.tvPassphraseDown, passphrase);
        Ui.click(setup, R.id.btnKeySet);
        Ui.waitFor("key verified", () -> SUMApplication.app().getCurrentAccount().isKeyVerified());
    }
}
