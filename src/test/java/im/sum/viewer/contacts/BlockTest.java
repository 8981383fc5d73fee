/*
 * Tests one account that receives two authorization requests, then the contact list's long-press
 * menu. Kurt and Lena each send Mira a request from logins of the same app. Mira toggles block on
 * Kurt's request and accepts Lena's. The reloaded list then shows Lena authorized and Kurt
 * blocked. A long press on Kurt is refused, while one on Nora, already a friend, starts chat,
 * audio and video screens.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.ListView;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem.ContactState;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.Chats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Server;

/** Two requests reach one account, which blocks one and accepts the other; the long-press menu. */
@RunWith(AppRunner.class)
public class BlockTest {

    @Test
    public void blockRequestAndContactMenu() {
        Contacts.register("kurt", "lena", "mira", "nora");
        // Befriending makes Nora a contact of Mira's in advance, next to the two requesters.
        Server.start().befriend("mira", "nora");
        Contacts.request(Contacts.logIn("kurt"), "mira");
        Contacts.request(Chats.addAccount("lena", "secret123"), "mira");
        MainActivity mira = Chats.addAccount("mira", "secret123");
        // contactCount is the adapter count minus one, so 3 here means Nora, Kurt and Lena.
        Ui.waitFor("two requests", () -> Contacts.contactCount(mira) == 3
                && Contacts.state(mira, "kurt") == ContactState.GETAUTH && Contacts.state(mira, "lena") == ContactState.GETAUTH);

        // Blocked, unblocked by a second tap, blocked again.
        Contacts.open(mira, "kurt");
        ProfileNonAuthActivity kurt = Ui.next(ProfileNonAuthActivity.class);
        // Each click flips the label, so the third click leaves the label at Unblock and Kurt
        // blocked; that state is what the later check expects.
        for (String label : new String[]{"Unblock", "Block", "Unblock"}) {
            Ui.click(kurt, R.id.block_button);
            assertEquals(label, ((Button) kurt.findViewById(R.id.block_button)).getText().toString());
        }
        Ui.click(kurt, R.id.back_btn);

        // Accepting the other request reloads the list, with the first one blocked.
        Contacts.open(mira, "lena");
        Ui.click(Ui.next(ProfileNonAuthActivity.class), R.id.auth_agree_button);
        Ui.waitFor("accepted and blocked", () -> Contacts.state(mira, "lena") == ContactState.AUTH
                && Contacts.state(mira, "kurt") == ContactState.BLOCK);

        // A blocked contact has no menu; an authorized one opens chat, audio and video calls.
        ListView list = (ListView) mira.findViewById(R.id.list_main);
        // For the blocked row the listener returns false, which the test reads as no menu.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list, Contacts.at(mira, "kurt"), 0));
        // The phone is on Wi-Fi (a video call needs a fast network).
        shadowOf((ConnectivityManager) mira.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // Long-press dialog items 1, 2 and 3 are checked against screens[row - 1].
        Class<?>[] screens = {ChatMessagesActivity.class, AudioCallActivity.class, VideoCall.class};
        for (int row = 1; row <= 3; row++) {
            // This loop drains the queued start intents, so Contacts.started returns the one from
            // this menu click, not from an earlier screen.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // earlier screens
            }
            list.getOnItemLongClickListener().onItemLongClick(list, list, Contacts.at(mira, "nora"), 0);
            // Ui.idle runs before the dialog is read, so the alert raised by the long press is the
            // latest one.
            Ui.idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
            assertEquals(screens[row - 1].getName(), Contacts.started().getComponent().getClassName());
        }
    }
}
