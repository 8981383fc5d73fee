/*
 * Fills the device with four phone-book entries and registers handlers for the picker, messaging
 * and chooser intents. It then drives the invite screen through its SMS and e-mail tabs. Each
 * recipient is added with pick: a tap on an add button starts a pick request, which is answered
 * with a phone-book row. The invite buttons are checked by the intents they start: one view intent
 * with all SMS numbers, and a chooser wrapping a send intent with all e-mail addresses.
 */
package im.sum.viewer.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.viewer.invites.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Friends from the phone book invited by SMS and by e-mail. */
@RunWith(AppRunner.class)
public class InviteTest {

    @Test
    public void inviteBySmsAndEmail() {
        // The provider is installed before any row is added, since the add calls below insert
        // through it.
        PhoneBook.install();
        Uri rita = PhoneBook.add("Rita", "+15550100201", null);
        Uri sam = PhoneBook.add("Sam", "+15550100202", null);
        // Only Tom and Uma get an e-mail address, so add returns their e-mail rows, which the
        // e-mail tab then picks.
        Uri tom = PhoneBook.add("Tom", "+15550100203", "tom@example.org");
        Uri uma = PhoneBook.add("Uma", "+15550100204", "uma@example.org");
        // The device has a contacts app (pickers), a messaging app and a mail app.
        for (Intent i : new Intent[]{new Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_TYPE),
                new Intent(Intent.ACTION_PICK).setType(Email.CONTENT_TYPE),
                new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms"), new Intent(Intent.ACTION_CHOOSER)}) {
            // Each intent gets one resolvable activity, so the app finds a handler for both
            // pickers, the messaging view and the chooser.
            installApp(i);
        }
        Contacts.register("walt");
        MainActivity main = Contacts.logIn("walt");
        Ui.waitFor("invite button", () -> main.findViewById(R.id.btn_invite) != null && main.findViewById(R.id.btn_invite).isShown());
        Ui.click(main, R.id.btn_invite);
        InviteActivity invite = Ui.next(InviteActivity.class);

        // SMS: two numbers picked, the second twice by mistake.
        Ui.click(invite, R.id.ll_gsm_messages);
        View sms = invite.findViewById(R.id.frm_gsm_messages);
        pick(invite, sms.findViewById(R.id.btn_add_contact), rita);
        // The first pick replaces the lone add button with a list that has its own adder, so later
        // picks use contact_list_adder.
        Ui.waitFor("SMS list", () -> sms.findViewById(R.id.contact_list_adder) != null);
        pick(invite, sms.findViewById(R.id.contact_list_adder), sam);
        // Picking sam a second time must not add a row: a toast reports the duplicate and the list
        // stays at two.
        pick(invite, sms.findViewById(R.id.contact_list_adder), sam);
        assertEquals(invite.getString(R.string.invite_contact_already_added),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(2, ((ListView) sms.findViewById(R.id.lv_contacts_gsm_tray)).getAdapter().getCount());
        sms.findViewById(R.id.contact_list_invite_button).performClick();
        Intent message = Contacts.started();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        // Numbers come in the order picked, rita then sam, each followed by a ';', including the
        // last.
        assertEquals("+15550100201;+15550100202;", message.getStringExtra("address"));
        assertEquals(invite.getString(R.string.invite_text), message.getStringExtra("sms_body"));

        // E-mail: two addresses.
        Ui.click(invite, R.id.ll_email);
        View mail = invite.findViewById(R.id.frm_email);
        pick(invite, mail.findViewById(R.id.btn_add_contact), tom);
        Ui.waitFor("e-mail list", () -> mail.findViewById(R.id.contact_list_adder) != null);
        pick(invite, mail.findViewById(R.id.contact_list_adder), uma);
        mail.findViewById(R.id.contact_list_invite_button).performClick();
        Intent chooser = Contacts.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"tom@example.org", "uma@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Registers a resolve entry for the given intent in the shadow package manager, so a query for
     * that intent returns this one activity.
     */
    private static void installApp(Intent handles) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.device";
        info.activityInfo.name = "com.example.device.App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(handles, info);
    }

    /** Taps the add button and picks the row in the device's contacts app. */
    private static void pick(Activity invite, View add, Uri row) {
        // The add button starts the contacts picker for a result; the intent it started is taken
        // from the activity's shadow so it can be answered.
        add.performClick();
        Ui.idle();
        Intent picker = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // RESULT_OK with the row as data plays the user's choice; running the looper afterwards
        // lets the screen read the row and update its list.
        shadowOf(invite).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(row));
        Ui.idle();
    }
}
