package im.sum.viewer.contacts;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The other account is a second account of the same app, logged in through its multi-account screen. */
@RunWith(AppRunner.class)
public class AcceptTest {

    @Test
    public void otherAccountAcceptsRequest() {
        final MainActivity dora = Contacts.requested("emil", "dora");
        Contacts.open(dora, "emil");
        ProfileNonAuthActivity profile = Ui.next(ProfileNonAuthActivity.class);
        Ui.click(profile, R.id.auth_agree_button);
        Ui.waitFor("accepted", () -> Contacts.contactCount(dora) == 1 && Contacts.state(dora, "emil") == ContactsItem.ContactState.AUTH);

        // The authorized contact: a too short name is refused, then rename and block.
        Contacts.open(dora, "emil");
        // Turned, the screen is built again for the same contact.
        ProfileAuthActivity auth = Ui.recreate(Ui.next(ProfileAuthActivity.class));
        Ui.type(auth, R.id.et_rename, "ab");
        Ui.click(auth, R.id.btn_rename);
        Ui.type(auth, R.id.et_rename, "Emil Work");
        Ui.click(auth, R.id.btn_rename);
        Ui.waitFor("renamed", () -> item(dora).getTitle().contains("Emil Work"));
        // The big avatar: the spinner gives way to the picture (here the default one).
        Ui.click(auth, R.id.iv_avatar);
        final AvatarViewer viewer = Ui.next(AvatarViewer.class);
        Ui.waitFor("big avatar", () -> viewer.findViewById(R.id.image1).isShown()
                && !viewer.findViewById(R.id.progress_view).isShown());
        Ui.click(viewer, R.id.close);
        assertTrue(viewer.isFinishing());
        Ui.click(auth, R.id.block);
        Ui.waitFor("blocked", () -> Contacts.state(dora, "emil") == ContactsItem.ContactState.BLOCK);

        // The blocked contact opens its own screen, where it is unblocked.
        Contacts.open(dora, "emil");
        // Turned, the screen is built again for the same contact.
        ProfileBlockedActivity blocked = Ui.recreate(Ui.next(ProfileBlockedActivity.class));
        Ui.click(blocked, R.id.contact_profile_block_button);
        Ui.waitFor("unblocked", () -> Contacts.state(dora, "emil") == ContactsItem.ContactState.AUTH);

        // Deleted after a Yes.
        Contacts.open(dora, "emil");
        auth = Ui.next(ProfileAuthActivity.class);
        Ui.click(auth, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Ui.waitFor("deleted", () -> Contacts.contactCount(dora) == 0);
    }

    private static ContactsItem item(MainActivity main) {
        return (ContactsItem) ((ListView) main.findViewById(R.id.list_main)).getAdapter().getItem(0);
    }
}
