package im.sum.viewer.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.viewer.messages.Chats;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

/** Steps of the contacts jobs, as a user does them. */
final class Contacts {

    private Contacts() {
    }

    /** Logs in through the login screen and returns the main screen. */
    static MainActivity logIn(String login) {
        return logIn(Start.launch(), login);
    }

    static MainActivity logIn(Activity screen, String login) {
        Ui.type(screen, R.id.auth_login, login);
        Ui.type(screen, R.id.auth_password, "secret123");
        Ui.click(screen, R.id.btnSignIn);
        return Ui.next(MainActivity.class);
    }

    static void register(String... logins) {
        for (String login : logins) {
            Server.start().register(login, "secret123");
        }
    }

    /**
     * One account asks another for authorization; the other signs in as a second account of the
     * app and sees the request. Returns the other's main screen.
     */
    static MainActivity requested(String from, String to) {
        register(from, to);
        request(logIn(from), to);
        MainActivity main = Chats.addAccount(to, "secret123");
        Ui.waitFor("request seen", () -> state(main, from) == ContactsItem.ContactState.GETAUTH);
        return main;
    }

    /** Opens the contacts menu and taps one of its items. */
    static void menu(final Activity main, int item) {
        Ui.waitFor("contacts tab", () -> main.findViewById(R.id.top_panel_menu_btn) != null);
        Ui.click(main, R.id.top_panel_menu_btn);
        final View v = main.findViewById(item);
        Ui.waitFor("menu", () -> v.isShown());
        Ui.click(main, item);
    }

    /** Searches a login on the add-contact panel and answers Yes to the request question. */
    static void request(final Activity main, String login) {
        menu(main, R.id.lAdd_contact);
        Ui.type(main, R.id.search_contact_send, login);
        Ui.click(main, R.id.btn_erase_query);
        Ui.waitFor("search result " + login, () -> {
            ListView list = found(main);
            return list != null && list.isShown() && list.getCount() == 1;
        });
        ListView found = found(main);
        found.performItemClick(found.getChildAt(0), 0, 0);
        Ui.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Ui.idle();
    }

    /** The result list of the add-contact search. */
    static ListView found(Activity main) {
        return (ListView) main.findViewById(R.id.fl_search_sum_list).findViewById(android.R.id.list);
    }

    /** Taps the contact with this login in the contact list. */
    static void open(MainActivity main, String login) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        int at = at(main, login);
        list.performItemClick(list.getChildAt(at), at, at);
    }

    /** The contact's row in the contact list, once it is there. */
    static int at(MainActivity main, String login) {
        int[] at = {-1};
        Ui.waitFor(login + " in the list", () -> {
            ListView list = (ListView) main.findViewById(R.id.list_main);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++) {
                if (login.equals(((ContactsItem) list.getAdapter().getItem(i)).getUserName())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    static ContactsItem.ContactState state(MainActivity main, String login) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        return ((ContactsItem) list.getAdapter().getItem(at(main, login))).getContactState();
    }

    /** The next screen the app asks Android to start. */
    static Intent started() {
        Intent[] next = {null};
        Ui.waitFor("a started screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static int contactCount(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1;
    }

}
