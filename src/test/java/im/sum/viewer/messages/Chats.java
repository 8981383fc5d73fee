package im.sum.viewer.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.MessagesItem;
import im.sum.data_types.SMessage;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;
import im.sum.viewer.messages.custom.InternetButton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Server;

/** Two accounts in one app, as a user signs them in, and a chat between them. */
public final class Chats {

    private Chats() {
    }

    /** Registers both logins, with the passwords "secret123" and "secret456", as each other's contacts. */
    static Server friends(String a, String b) {
        Server server = Server.start();
        server.register(a, "secret123");
        server.register(b, "secret456");
        server.befriend(a, b);
        return server;
    }

    /** The first account, through the login screen. */
    public static MainActivity logIn(String login, String password) {
        // The phone is on silent: the message sounds are in the build (res/raw), but under Robolectric RingtoneManager
        // gives no Ringtone for them, and SendMessageNotificationPlayer would then throw.
        ((AudioManager) SUMApplication.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity screen = Start.launch();
        Ui.type(screen, R.id.auth_login, login);
        Ui.type(screen, R.id.auth_password, password);
        Ui.click(screen, R.id.btnSignIn);
        return Ui.next(MainActivity.class);
    }

    /** Another account, through the multi-account screen; it becomes the current one. */
    public static MainActivity addAccount(String login, String password) {
        MultiLoginScreenActivity screen = Robolectric.buildActivity(MultiLoginScreenActivity.class).setup().get();
        Ui.idle();
        Ui.type(screen, R.id.multi_et_login, login);
        Ui.type(screen, R.id.multi_et_password, password);
        Ui.click(screen, R.id.loginButton);
        MainActivity main = Ui.next(MainActivity.class);
        Ui.waitFor(login + " current", () -> login.equals(SUMApplication.app().getAccountManager().getCurrentAccount().getLogin()));
        return main;
    }

    /** Makes the account in this slot current, as the account stripe does, on a fresh main screen. */
    public static MainActivity switchTo(int accountNum) {
        Intent intent = MainActivity.getMainActivity(SUMApplication.app()).putExtra("accountNum", accountNum);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Ui.idle();
        return main;
    }

    /** Whether the chat's list has a date row. */
    static boolean hasDateRow(ChatMessagesActivity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SMessage) adapter.getItem(i)).getMessageType() == SMessage.MessageType.DATE) {
                return true;
            }
        }
        return false;
    }

    /** Whether the message with this text has its server id (the send was answered). */
    static boolean sent(ChatMessagesActivity chat, String text) {
        SMessage m = message(chat, text);
        return m != null && m.getId() != null && m.getId() != Integer.MAX_VALUE;
    }

    /** The chat's row with this text, or null. */
    static SMessage message(ChatMessagesActivity chat, String text) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            SMessage m = (SMessage) adapter.getItem(i);
            if (text.equals(m.getMessage())) {
                return m;
            }
        }
        return null;
    }

    /** Rows in the chat's list. */
    static int rows(ChatMessagesActivity chat) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** Opens the plain chat with a contact: long press on the contact, then "chat" in its menu. */
    static ChatMessagesActivity openChat(MainActivity main, String contact) {
        contactMenu(main, contact, 1);
        return Ui.next(ChatMessagesActivity.class);
    }

    /** Long press on the contact, then the item of its menu (0 is the encrypted chat). */
    static void contactMenu(MainActivity main, String contact, int item) {
        ListView[] list = {null};
        int[] at = {-1};
        Ui.waitFor(contact + " in the contact list", () -> {
            list[0] = (ListView) main.findViewById(R.id.list_main);
            ListAdapter adapter = list[0] == null ? null : list[0].getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object row = adapter.getItem(i);
                if (row instanceof ContactsItem && contact.equals(((ContactsItem) row).getLogin())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], list[0], at[0], at[0]);
        Ui.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
    }

    /** Opens a dialog from the messages tab: the list's toggle, then the row of this login or room id. */
    static ChatMessagesActivity openDialog(MainActivity main, int toggle, int list, String name) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Ui.waitFor("messages tab", () -> main.findViewById(toggle) != null);
        if (!((ToggleButton) main.findViewById(toggle)).isChecked()) {
            Ui.click(main, toggle);
        }
        int[] at = {-1};
        Ui.waitFor(name + " in the dialogs", () -> {
            ListAdapter dialogs = ((ListView) main.findViewById(list)).getAdapter();
            for (int i = 0; dialogs != null && i < dialogs.getCount(); i++) {
                if (name.equals(((MessagesItem) dialogs.getItem(i)).getUsername())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        ((ListView) main.findViewById(list)).performItemClick(null, at[0], at[0]);
        return Ui.next(ChatMessagesActivity.class);
    }

    /** The unread count of the only plain dialog, or -1 while there is none. */
    static int unread(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ListView dialogs = (ListView) main.findViewById(R.id.lvMessagesSingle);
        return dialogs == null || dialogs.getAdapter() == null || dialogs.getAdapter().getCount() != 1 ? -1
                : ((MessagesItem) dialogs.getAdapter().getItem(0)).getNumOfUnreadedMessages();
    }

    /** Types the text and taps send. */
    static void send(ChatMessagesActivity chat, String text) {
        Ui.type(chat, R.id.edit_message, text);
        ViewGroup row = (ViewGroup) chat.findViewById(R.id.edit_message).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof InternetButton) {
                v.performClick();
            }
        }
        Ui.idle();
    }

    /** Whether the chat's list shows a row with this text. */
    static boolean shows(ChatMessagesActivity chat, String text) {
        return message(chat, text) != null;
    }
}
