package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(AppRunner.class)
public class GroupTest {

    @Test
    public void groupFromCreateToDelete() {
        Server server = Server.start();
        for (String login : new String[]{"olive", "peter", "quinn", "rosie", "sam"}) {
            server.register(login, "secret123");
        }
        server.befriend("olive", "peter");
        server.befriend("olive", "quinn");
        server.befriend("olive", "rosie");
        server.befriend("olive", "sam");
        Chats.logIn("peter", "secret123");
        MainActivity olive = Chats.addAccount("olive", "secret123");

        // Olive makes a group of her chat with Peter, with Quinn picked, and writes to it.
        ChatMessagesActivity group = create(olive, "peter", "quinn", "team");
        String room = MainActivity.getContactsLogin();
        Chats.send(group, "hi team");
        Ui.waitFor("group message sent", () -> Chats.sent(group, "hi team"));

        // She adds Rosie and Sam, kicks Quinn and renames the group.
        group.findViewById(R.id.bt_add_group_opponents).performClick();
        pick(Ui.next(GroupContactsPickerActivity.class), "rosie", "sam");
        Ui.waitFor("rosie and sam added", () -> group.contactsList.contains("rosie") && group.contactsList.contains("sam"));
        kick(group, "quinn");
        Ui.waitFor("quinn kicked", () -> !group.contactsList.contains("quinn"));
        ((EditText) group.findViewById(R.id.set_group_name_edit_text)).setText("crew");
        group.findViewById(R.id.bt_create_group).performClick();
        Ui.waitFor("renamed", () -> toast().equals(group.getString(R.string.group_renamed)));
        // And a second group, trio, with Rosie and Sam.
        create(olive, "rosie", "sam", "trio");
        String trio = MainActivity.getContactsLogin();

        // Peter reads the message in the group he was put in, and leaves it.
        ChatMessagesActivity peters = Chats.openDialog(Chats.switchTo(1), R.id.tbtnGroupChat, R.id.lvMessagesGroup, room);
        Ui.waitFor("group message arrived", () -> Chats.shows(peters, "hi team"));
        assertTrue("peter sees rosie, not quinn", peters.contactsList.contains("rosie") && !peters.contactsList.contains("quinn"));
        assertEquals("crew", SUMApplication.app().getCurrentAccount().getGroup(room).getRoomName());
        // He has only Olive among his contacts, too few to add anyone.
        peters.findViewById(R.id.bt_add_group_opponents).performClick();
        assertEquals(peters.getString(R.string.too_few_contacts),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_sms_text)).getText().toString());
        peters.findViewById(R.id.bt_leave_group).performClick();
        Ui.waitFor("peter left", () -> peters.findViewById(R.id.bt_delete_group).getVisibility() == View.VISIBLE);

        // Olive has no delete button while the group lives; she destroys it, then deletes it.
        ChatMessagesActivity again = Chats.openDialog(Chats.switchTo(2), R.id.tbtnGroupChat, R.id.lvMessagesGroup, room);
        Ui.waitFor("peter gone for olive", () -> !again.contactsList.contains("peter"));
        assertEquals(View.GONE, again.findViewById(R.id.bt_delete_group).getVisibility());
        again.findViewById(R.id.bt_leave_group).performClick();
        Ui.waitFor("destroyed", () -> !SUMApplication.app().getCurrentAccount().getGroup(room).isEnabled());
        ChatMessagesActivity destroyed = Chats.openDialog(Chats.switchTo(2), R.id.tbtnGroupChat, R.id.lvMessagesGroup, room);
        Ui.waitFor("delete shown", () -> destroyed.findViewById(R.id.bt_delete_group).getVisibility() == View.VISIBLE);
        destroyed.findViewById(R.id.bt_delete_group).performClick();
        Ui.waitFor("deleted", () -> SUMApplication.app().getCurrentAccount().getGroup(room) == null);

        // A group made after the delete has an id of its own: trio is left as it was.
        create(Chats.switchTo(2), "quinn", "peter", "late");
        String late = MainActivity.getContactsLogin();
        Ui.waitFor("late loaded", () -> SUMApplication.app().getCurrentAccount().getGroup(late) != null);
        assertEquals("trio", SUMApplication.app().getCurrentAccount().getGroup(trio).getRoomName());

        // Olive kicks Sam from trio: two are left, so the group is disabled and her Delete removes it.
        ChatMessagesActivity trioScreen = Chats.openDialog(Chats.switchTo(2), R.id.tbtnGroupChat, R.id.lvMessagesGroup, trio);
        kick(trioScreen, "sam");
        Ui.waitFor("trio's delete shown", () -> trioScreen.findViewById(R.id.bt_delete_group).getVisibility() == View.VISIBLE);
        trioScreen.findViewById(R.id.bt_delete_group).performClick();
        Ui.waitFor("trio deleted", () -> SUMApplication.app().getCurrentAccount().getGroup(trio) == null);
    }

    /** From the chat with a contact, a group of the owner, the contact and one picked; its screen once it shows three members. */
    private static ChatMessagesActivity create(MainActivity main, String contact, String picked, String name) {
        ChatMessagesActivity chat = Chats.openChat(main, contact);
        chat.findViewById(R.id.bt_add_group_opponents).performClick();
        pick(Ui.next(GroupContactsPickerActivity.class), picked);
        Ui.waitFor(picked + " and " + contact + " picked", () -> chat.contactsList.size() == 2);
        ((EditText) chat.findViewById(R.id.set_group_name_edit_text)).setText(name);
        chat.findViewById(R.id.bt_create_group).performClick();
        ChatMessagesActivity group = Ui.next(ChatMessagesActivity.class);
        Ui.waitFor("three members", () -> "3".equals(((TextView) group.findViewById(R.id.num_of_group_users)).getText().toString()));
        return group;
    }

    /** The owner's kick button on the member's row. */
    private static void kick(ChatMessagesActivity group, String login) {
        ListView members = (ListView) group.findViewById(R.id.lv_group_list);
        members.getAdapter().getView(group.contactsList.indexOf(login), null, members).findViewById(R.id.deleteButton).performClick();
    }

    private static String toast() {
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Ticks the contacts in the member picker and taps ready. A contact keeps its tick from an earlier
     * pick (the picker marks the account's shared contact items) and is sent again if it stays ticked,
     * while ready shows only for ticks made here: such a tick is taken off first.
     */
    private static void pick(GroupContactsPickerActivity picker, String... logins) {
        ListView list = (ListView) picker.findViewById(R.id.contact_list_pickup);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactsItem contact = (ContactsItem) adapter.getItem(i);
            if (contact.isChecked()) {
                adapter.getView(i, null, list).performClick();
            }
            if (Arrays.asList(logins).contains(contact.getUserName())) {
                adapter.getView(i, null, list).performClick();
            }
        }
        Ui.click(picker, R.id.bt_ready);
    }
}
