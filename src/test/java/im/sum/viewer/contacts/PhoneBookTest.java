/*
 * Tests the phone-book features against a device provider holding Otto and Quinn, with Pia added
 * later. The app's phone-book intent services are run by hand through runServices after each step
 * that may start them. The phone tab's rows are read through row and type, which map a number to
 * its adapter position and to its view type as a ContactState. The test covers the sync screen, a
 * later upload asked for by the Synchronization extra, a found user's request, and a phone-only
 * contact's SMS and call buttons.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.StartSyncIntentService;
import im.sum.data_types.ContactsItem.ContactState;
import im.sum.store.synchronization.PhoneBookIntentService;
import im.sum.viewer.calls.SmsActivity;
import im.sum.viewer.list_adapters.PhoneContactsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's phone book against the users registered by phone: the sync screen, the upload the
 * welcome screen asks for, a found user's profile and its request, a phone contact's profile.
 */
@RunWith(AppRunner.class)
public class PhoneBookTest {

    /**
     * Otto and Pia are registered by phone; Quinn is only in the phone book, so Quinn stays a
     * PHONE row throughout.
     */
    private static final String OTTO = "+15550100101";
    private static final String PIA = "+15550100102";
    private static final String QUINN = "+15550100199";

    @Test
    public void phoneBookSyncAndProfiles() {
        Contacts.register(OTTO, PIA, "vera");
        PhoneBook.install();
        // READ_CONTACTS is granted so the app may query the installed provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.add("Otto", OTTO, null);
        PhoneBook.add("Quinn", QUINN, "quinn@example.org");
        MainActivity main = Contacts.logIn("vera");
        runServices();
        Ui.waitFor("contacts tab", () -> main.findViewById(R.id.contacts_phone) != null);
        Ui.click(main, R.id.contacts_phone);
        // Before the upload Otto is in the book but still shown as PHONE; he turns FOUNDED only
        // after the sync below.
        Ui.waitFor("phone book shown", () -> row(main, QUINN) >= 0 && type(main, OTTO) == ContactState.PHONE);

        // The sync screen: a name not in the book shows nothing; then all are sent.
        Contacts.menu(main, R.id.lSync);
        SynchronizeActivity sync = Ui.next(SynchronizeActivity.class);
        RecyclerView found = (RecyclerView) sync.findViewById(R.id.lv_synchronize_phone_contacts);
        // Two rows, Otto and Quinn, the book's only entries at this point.
        Ui.waitFor("sync list", () -> found.getAdapter().getItemCount() == 2);
        Ui.type(sync, R.id.et_synchronize_search, "zz");
        Ui.waitFor("nothing found", () -> found.getAdapter().getItemCount() == 0);
        Ui.click(sync, R.id.ib_synchronize_search_clear);
        Ui.waitFor("all again", () -> found.getAdapter().getItemCount() == 2);
        Ui.click(sync, R.id.btn_synchronize_select_all);
        Ui.waitFor("selected", () -> sync.findViewById(R.id.btn_synchronize_send_contacts).isEnabled());
        Ui.click(sync, R.id.btn_synchronize_send_contacts);
        // After sending, Otto, a registered number, turns FOUNDED, while Quinn, who is not
        // registered, stays PHONE.
        Ui.waitFor("sent", () -> sync.isFinishing() && type(main, OTTO) == ContactState.FOUNDED);
        assertEquals(ContactState.PHONE, type(main, QUINN));

        // A contact added to the device later, uploaded as the welcome screen after sign-up asks.
        PhoneBook.add("Pia", PIA, null);
        PhoneBook.add("Short", "12", null);
        // The inserts notify the contacts observers; running the looper lets the app react and
        // start services, which are run next.
        Ui.idle();
        runServices();
        // Building MainActivity with Synchronization set to true plays the welcome screen after
        // sign-up, which asks for the phone book to be uploaded.
        MainActivity welcomed = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getMainActivity(main).putExtra("Synchronization", true)).setup().get();
        runServices();
        Ui.waitFor("contacts tab", () -> welcomed.findViewById(R.id.contacts_phone) != null);
        Ui.click(welcomed, R.id.contacts_phone);
        Ui.waitFor("Pia found", () -> type(welcomed, PIA) == ContactState.FOUNDED);

        // The found user's profile sends the request.
        tap(welcomed, PIA);
        ProfileFoundedActivity pia = Ui.next(ProfileFoundedActivity.class);
        assertEquals(PIA, ((TextView) pia.findViewById(R.id.tv_phone)).getText().toString());
        Ui.click(pia, R.id.btn_auth_request);
        // The profile finishes after the request, and Pia's contact state becomes SETAUTH, as
        // after an ordinary request.
        Ui.waitFor("requested", () -> pia.isFinishing() && Contacts.state(welcomed, PIA) == ContactState.SETAUTH);

        // A phone contact's profile offers a SIP call and an SMS.
        tap(welcomed, QUINN);
        PhoneProfileActivity quinn = Ui.next(PhoneProfileActivity.class);
        Ui.click(quinn, R.id.bt_sms);
        assertEquals(SmsActivity.class.getName(), Contacts.started().getComponent().getClassName());
        Ui.click(quinn, R.id.bt_call);
        Intent call = Contacts.started();
        assertEquals(AudioCallActivity.class.getName(), call.getComponent().getClassName());
        // The callee is the raw number, passed as RECEIVER_LOGIN.
        assertEquals(QUINN, call.getStringExtra("RECEIVER_LOGIN"));
    }

    /** Android runs the phone-book services the app started. */
    private static void runServices() {
        Intent i;
        // Started services are drained in order; only the two phone-book services are created and
        // handled, and any others are simply taken off the queue.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(PhoneBookIntentService.class.getName())) {
                // handleIntent runs the service's work on this thread, so its effects are in place
                // before the loop moves on.
                Robolectric.buildIntentService(PhoneBookIntentService.class, i).create().handleIntent();
            } else if (name.equals(StartSyncIntentService.class.getName())) {
                Robolectric.buildIntentService(StartSyncIntentService.class, i).create().handleIntent();
            }
        }
    }

    private static RecyclerView phoneList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.lv_phone_contacts);
    }

    /** The number's row on the phone-book tab, or -1. */
    private static int row(MainActivity main, String number) {
        PhoneContactsAdapter adapter = (PhoneContactsAdapter) phoneList(main).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Cursor c = adapter.getItem(i);
            // Each row is a cursor, and the number is compared exactly with its "phone" column, so
            // a formatted number would not match.
            if (number.equals(c.getString(c.getColumnIndex("phone")))) {
                return i;
            }
        }
        return -1;
    }

    private static ContactState type(MainActivity main, String number) {
        int row = row(main, number);
        // The adapter's view type is an int that ContactState.valueOf maps back to a state; a
        // number with no row gives null.
        return row < 0 ? null : ContactState.valueOf(phoneList(main).getAdapter().getItemViewType(row));
    }

    private static void tap(MainActivity main, String number) {
        // The row must be bound to a view holder before it can be clicked; its position is looked
        // up again each time because rows may move.
        Ui.waitFor(number + " shown", () -> phoneList(main).findViewHolderForAdapterPosition(row(main, number)) != null);
        phoneList(main).findViewHolderForAdapterPosition(row(main, number)).itemView.performClick();
        Ui.idle();
    }
}
