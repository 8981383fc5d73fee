package im.sum.viewer.contacts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The other account is a second account of the same app, logged in through its multi-account screen. */
@RunWith(AppRunner.class)
public class AcceptTest {

    @Test
    public void otherAccountAcceptsRequest() {
        Contacts.register("dora", "emil");
        MainActivity emil = Contacts.logIn("emil");
        Contacts.request(emil, "dora");
        Ui.waitFor("request sent", () -> Contacts.contactCount(emil) == 1);

        final MultiLoginScreenActivity second = Robolectric.buildActivity(MultiLoginScreenActivity.class,
                new Intent(emil, MultiLoginScreenActivity.class).putExtra("activity", "AccountManager")).setup().get();
        Ui.waitFor("login form", () -> second.findViewById(R.id.multi_et_login) != null);
        Ui.type(second, R.id.multi_et_login, "dora");
        Ui.type(second, R.id.multi_et_password, "secret123");
        Ui.click(second, R.id.loginButton);
        final MainActivity dora = Ui.next(MainActivity.class);
        Ui.waitFor("request seen", () -> "dora".equals(SUMApplication.app().getCurrentAccount().getLogin())
                && Contacts.contactCount(dora) == 1 && state(dora) == ContactsItem.ContactState.GETAUTH);
        openFirst(dora);
        ProfileNonAuthActivity profile = Ui.next(ProfileNonAuthActivity.class);
        Ui.click(profile, R.id.auth_agree_button);
        Ui.waitFor("accepted", () -> Contacts.contactCount(dora) == 1 && state(dora) == ContactsItem.ContactState.AUTH);

        // The authorized contact: a too short name is refused, then rename and block.
        openFirst(dora);
        ProfileAuthActivity auth = Ui.next(ProfileAuthActivity.class);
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
        Ui.waitFor("blocked", () -> state(dora) == ContactsItem.ContactState.BLOCK);

        // The blocked contact opens its own screen, where it is unblocked.
        openFirst(dora);
        ProfileBlockedActivity blocked = Ui.next(ProfileBlockedActivity.class);
        Ui.click(blocked, R.id.contact_profile_block_button);
        Ui.waitFor("unblocked", () -> state(dora) == ContactsItem.ContactState.AUTH);

        // Deleted after a Yes.
        openFirst(dora);
        auth = Ui.next(ProfileAuthActivity.class);
        Ui.click(auth, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Ui.waitFor("deleted", () -> Contacts.contactCount(dora) == 0);
    }

    private static void openFirst(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private static ContactsItem item(MainActivity main) {
        return (ContactsItem) ((ListView) main.findViewById(R.id.list_main)).getAdapter().getItem(0);
    }

    private static ContactsItem.ContactState state(MainActivity main) {
        return item(main).getContactState();
    }
}
