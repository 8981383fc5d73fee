package im.sum.viewer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.listners.EventListener;
import im.sum.data_types.ContactsItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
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

    static int contactCount(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_main);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1;
    }

}
