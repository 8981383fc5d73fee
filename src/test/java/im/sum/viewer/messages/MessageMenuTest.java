/*
 * Exercises a sent message's context menu without a real long press. The menu is built by calling
 * the activity's own onCreateContextMenu, and an item is chosen by calling onContextItemSelected
 * with a fake item that carries the row's position. The test checks that three items are offered,
 * then copies, edits and deletes the message in that order, and ends with the row showing the
 * removed-message text.
 */
package im.sum.viewer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class MessageMenuTest {

    @Test
    public void copyEditAndDeleteOwnMessage() {
        Chats.friends("erika", "frank");
        Chats.logIn("erika", "secret123");
        ChatMessagesActivity chat = Chats.openChat(Chats.addAccount("frank", "secret456"), "erika");
        Chats.send(chat, "first text");
        Ui.waitFor("sent", () -> Chats.sent(chat, "first text"));

        ContextMenu menu = menu(chat, "first text");
        assertNotNull("delete offered", menu.findItem(1));
        assertNotNull("copy offered", menu.findItem(2));
        assertNotNull("edit offered", menu.findItem(3));

        select(chat, "first text", 2);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 3 opens an alert dialog whose view is the text field, and its positive button sends
        // the new text.
        select(chat, "first text", 3);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(edit).getView();
        field.setText("second text");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("edited", () -> Chats.shows(chat, "second text"));

        // From here the message is found by its edited text. Once it is deleted, its row shows the
        // removed-message string instead.
        select(chat, "second text", 1);
        String removed = chat.getString(R.string.message_was_removed_it_is_original_text);
        Ui.waitFor("deleted", () -> Chats.shows(chat, removed) && !Chats.shows(chat, "second text"));
    }

    /**
     * The message's index in the display list serves as both position and id of the menu info, as
     * an adapter with no stable ids would report it.
     */
    private static AdapterView.AdapterContextMenuInfo info(ChatMessagesActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        int position = chat.getDisplayList().indexOf(Chats.message(chat, text));
        return new AdapterView.AdapterContextMenuInfo(list, position, position);
    }

    /** The context menu a long press on the message's row builds. */
    private static ContextMenu menu(ChatMessagesActivity chat, String text) {
        ContextMenuBuilder menu = new ContextMenuBuilder(chat);
        chat.onCreateContextMenu(menu, chat.findViewById(R.id.list), info(chat, text));
        return menu;
    }

    /**
     * The position is looked up on every call, so the text must match the message as it reads now.
     * The idle pass lets the chosen action's work run before the caller checks.
     */
    private static void select(ChatMessagesActivity chat, String text, int item) {
        AdapterView.AdapterContextMenuInfo info = info(chat, text);
        // RoboMenuItem carries only the item id. getMenuInfo is overridden so the activity can
        // tell which row the menu was for.
        chat.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        Ui.idle();
    }
}
