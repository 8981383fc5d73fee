/*
 * Sets up a pending request between ivan and jill and deletes it from jill's side. The delete goes
 * through the profile screen opened for a contact not yet authorized. Then it checks that both
 * accounts drop the entry and reset their unadded-contact counters.
 */
package im.sum.viewer.contacts;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A request the other account deletes leaves both lists, and both request counters. */
@RunWith(AppRunner.class)
public class DeleteRequestTest {

    @Test
    public void deletedRequestLeavesBothLists() {
        MainActivity jill = Contacts.requested("ivan", "jill");
        // ivan's counter must read 1 before the delete, otherwise the final check for 0 would pass
        // without proving the decrement.
        Ui.waitFor("request counted", () -> SUMApplication.app().getAccountManager().getAccount("ivan").getUnAddedContacts() == 1);

        Contacts.open(jill, "ivan");
        // Opening ivan from jill's list leads to the non-authorized profile; its delete button
        // starts the removal that the next check waits for.
        Ui.click(Ui.next(ProfileNonAuthActivity.class), R.id.delete_button);
        Ui.waitFor("gone on both sides", () -> Contacts.contactCount(jill) == 0
                && SUMApplication.app().getAccountManager().getAccount("ivan").getContactsController().getDisplayList().isEmpty()
                && SUMApplication.app().getAccountManager().getAccount("ivan").getUnAddedContacts() == 0
                && SUMApplication.app().getAccountManager().getAccount("jill").getUnAddedContacts() == 0);
    }
}
