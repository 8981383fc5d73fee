/*
 * Drives the add-contact flow from one signed-in account. A search for an unknown login shows a
 * not-found message. Requests go to two registered logins and to one registered by phone. A local
 * search then narrows the contact list to a single entry.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ContactsTest {

    @Test
    public void searchRequestsAndFindsContacts() {
        // Three logins and one phone number are registered before signing in as the first, so
        // every later search has a real account to find.
        Contacts.register("anna", "bert", "cleo", "+15550100101");
        final MainActivity main = Contacts.logIn("anna");

        // An unknown login: the user is told, no request is made.
        Contacts.menu(main, R.id.lAdd_contact);
        Ui.type(main, R.id.search_contact_send, "nobody");
        Ui.click(main, R.id.btn_erase_query);
        Ui.waitFor("not found", () -> main.getString(R.string.contact_with_login_not_exist)
                .equals(((TextView) main.findViewById(R.id.search_contact_sum_result)).getText().toString()));
        Ui.click(main, R.id.add_contact_back);

        Contacts.request(main, "bert");
        Contacts.request(main, "cleo");
        // After two requests the list holds exactly two entries, before the phone request adds a
        // third.
        Ui.waitFor("two requested contacts", () -> Contacts.contactCount(main) == 2);

        // A user registered by phone, found by the number typed with spaces and brackets.
        Contacts.request(main, "+1 (555) 0100101");
        // The number was typed as "+1 (555) 0100101" but is looked up as "+15550100101", so this
        // passes only if the search dropped the spaces and brackets.
        assertEquals(ContactsItem.ContactState.SETAUTH, Contacts.state(main, "+15550100101"));

        // Local search over the list.
        Contacts.menu(main, R.id.lSearch);
        Ui.type(main, R.id.edit_search_contacts, "cle");
        ListView local = (ListView) main.findViewById(R.id.list_of_contacts_for_search);
        // Of bert, cleo and the phone entry, only cleo contains "cle", hence one row.
        assertEquals(1, local.getAdapter().getCount());
        assertEquals("cleo", ((ContactsItem) local.getAdapter().getItem(0)).getUserName());
    }
}
