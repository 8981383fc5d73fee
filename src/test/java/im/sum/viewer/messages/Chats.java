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

import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.SMessage;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;
import im.sum.viewer.messages.custom.InternetButton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Two accounts in one app, as a user signs them in, and a chat between them. */
final class Chats {

    private Chats() {
    }

    /** The first account, through the login screen. */
    static MainActivity logIn(String login, String password) {
        // The phone is on silent: the app's message sounds (raw/sended_message, raw/incoming_message) are not in the build.
        ((AudioManager) SUMApplication.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity screen = Start.launch();
        Ui.type(screen, R.id.auth_login, login);
        Ui.type(screen, R.id.auth_password, password);
        Ui.click(screen, R.id.btnSignIn);
        return Ui.next(MainActivity.class);
    }

    /** Another account, through the multi-account screen; it becomes the current one. */
    static MainActivity addAccount(String login, String password) {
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
    static MainActivity switchTo(int accountNum) {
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
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SMessage m = (SMessage) adapter.getItem(i);
            if (text.equals(m.getMessage()) && m.getId() != null && m.getId() != Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    /** Rows in the chat's list. */
    static int rows(ChatMessagesActivity chat) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** Opens the plain chat with a contact: long press on the contact, then "chat" in its menu. */
    static ChatMessagesActivity openChat(MainActivity main, String contact) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        int[] at = {-1};
        Ui.waitFor(contact + " in the contact list", () -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof ContactsItem && contact.equals(((ContactsItem) item).getLogin())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.getOnItemLongClickListener().onItemLongClick(list, list, at[0], at[0]);
        Ui.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        return Ui.next(ChatMessagesActivity.class);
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
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SMessage && text.equals(((SMessage) item).getMessage())) {
                return true;
            }
        }
        return false;
    }
}
