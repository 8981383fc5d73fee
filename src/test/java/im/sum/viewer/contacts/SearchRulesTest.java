/*
 * Signs in as xena with yuri already requested, then types three logins into the add-contact
 * search. "y u" is rejected as too short. "XE na" matches the user's own login despite its case
 * and space. "Yuri" is reported as a contact already in the list.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The add-contact search refuses a too short login and the user's own, and tells of a known contact. */
@RunWith(AppRunner.class)
public class SearchRulesTest {

    @Test
    public void searchRules() {
        Contacts.register("xena", "yuri");
        MainActivity main = Contacts.logIn("xena");
        Contacts.request(main, "yuri");
        // The contact must be in the list before searching, so that the third search meets a known
        // contact.
        Ui.waitFor("requested", () -> Contacts.contactCount(main) == 1);
        Contacts.menu(main, R.id.lAdd_contact);

        search(main, "y u");
        assertEquals(main.getString(R.string.error_login_is_too_short), toast());

        search(main, "XE na");
        // The own-login case shows the same prompt both as a toast and in the result text.
        assertEquals(main.getString(R.string.search_please_enter), toast());
        assertEquals(main.getString(R.string.search_please_enter), result(main));

        search(main, "Yuri");
        Ui.waitFor("known contact", () -> main.getString(R.string.contact_already_added).equals(result(main)));
        // The count stays at 1, so the known contact is not requested a second time.
        assertEquals(1, Contacts.contactCount(main));
    }

    private static void search(MainActivity main, String login) {
        Ui.type(main, R.id.search_contact_send, login);
        Ui.click(main, R.id.btn_erase_query);
    }

    private static String toast() {
        // Reads the view with id text inside the latest toast's view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static String result(MainActivity main) {
        return ((TextView) main.findViewById(R.id.search_contact_sum_result)).getText().toString();
    }
}
