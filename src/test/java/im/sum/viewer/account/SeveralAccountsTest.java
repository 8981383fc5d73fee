/*
 * Adds, switches and exits accounts through the account stripe and the account manager, checking
 * the count and the current login after each step. Accounts are added three ways: by login and
 * password, by the sign-in registration form, and by phone number with an SMS code. At three
 * accounts the manager drops its add button; after one is exited, the button comes back.
 */
package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;
import im.sum.viewer.account.manager.reg.SignInActivity;
import im.sum.viewer.login.Screens;
import im.sum.viewer.login.SignWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class SeveralAccountsTest {

    @Test
    public void addSwitchAndExitAccounts() {
        Server.start().register("alice", "secret123");
        Server.start().register("bob.b", "secret456");
        MainActivity main = Steps.logIn("alice", "secret123");

        // Adding bob.b makes him the current account, so there are two.
        MainActivity second = Steps.addByLogin(main, "bob.b", "secret456");
        assertEquals(2, Steps.accounts());
        assertEquals("bob.b", Steps.current());

        // The stripe: the other account's row switches to it.
        Ui.click(second, R.id.ll_account_button);
        ListView stripe = (ListView) second.findViewById(R.id.lv_account_items);
        // The condition needs the stripe both shown and holding exactly two rows before a row is
        // built from its adapter.
        Ui.waitFor("stripe", () -> stripe.isShown() && stripe.getAdapter().getCount() == 2);
        // Row 0 is alice, the account added first; the click goes to the fl_contacts view inside
        // that row.
        View alice = stripe.getAdapter().getView(0, null, stripe).findViewById(R.id.fl_contacts);
        alice.performClick();
        Ui.idle();
        assertEquals("alice", Steps.current());

        // A third account registered from the account manager.
        Steps.settingsRow(second, R.id.fragment_settings_ll_account_manager);
        // The new registration becomes the third account and the current one.
        AccountManagerActivity manager = Ui.next(AccountManagerActivity.class);
        Ui.click(manager, R.id.btn_reg);
        SignInActivity sign = Ui.next(SignInActivity.class);
        Screens.fillSignForm(sign, "dave.new", "secret123");
        Ui.click(sign, R.id.submit);
        SignWelcomeActivity welcome = Ui.next(SignWelcomeActivity.class);
        Ui.click(welcome, R.id.btnBeginToUse);
        MainActivity third = Ui.next(MainActivity.class);
        assertEquals(3, Steps.accounts());
        assertEquals("dave.new", Steps.current());

        // Three is the most: the manager offers no more, and one is exited from its row.
        Steps.settingsRow(third, R.id.fragment_settings_ll_account_manager);
        AccountManagerActivity full = Ui.next(AccountManagerActivity.class);
        // With three accounts the manager has no btn_loginandadd view at all.
        assertNull(full.findViewById(R.id.btn_loginandadd));
        ListView list = (ListView) full.findViewById(R.id.lv_accountlist);
        // Row 1 is bob.b, the second account, so his exit button is the one pressed.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ibExit).performClick();
        Ui.idle();
        assertEquals(2, Steps.accounts());
        // Checking by name shows that bob.b in particular was removed, not only that the count
        // fell.
        assertNull(SUMApplication.app().getAccountManager().getAccount("bob.b"));

        // A third account again, by phone number and SMS code.
        String phone = "+15550001111";
        Server.start().register(phone, "secret789");
        // The code held from registration lets the later wait tell a newly sent SMS from the old
        // one.
        String sent = Server.start().lastSmsCode(phone);
        // findViewById is asked again on each check because the button comes back only after the
        // exit is handled.
        Ui.waitFor("panel for two", () -> full.findViewById(R.id.btn_loginandadd) != null);
        Ui.click(full, R.id.btn_loginandadd);
        MultiLoginScreenActivity first = Ui.next(MultiLoginScreenActivity.class);
        Ui.click(first, R.id.btnPhoneAuth);
        // Turned, the screen is built again, on its login form.
        MultiLoginScreenActivity byPhone = Ui.recreate(first);
        // The rebuilt screen is back on its login form, so the phone choice is made again.
        Ui.click(byPhone, R.id.btnPhoneAuth);
        Ui.waitFor("phone form", () -> byPhone.findViewById(R.id.etTelephone) != null);
        Ui.type(byPhone, R.id.etTelephone, phone);
        Ui.click(byPhone, R.id.loginButton);
        // This holds only once the first tap on loginButton has made the server issue a code that
        // differs from the one held earlier.
        Ui.waitFor("SMS", () -> !sent.equals(Server.start().lastSmsCode(phone)));
        Ui.type(byPhone, R.id.etSmsCode, Server.start().lastSmsCode(phone));
        Ui.click(byPhone, R.id.loginButton);
        MainActivity last = Ui.next(MainActivity.class);
        assertEquals(3, Steps.accounts());
        assertEquals(phone, Steps.current());

        // With the first account made current from its row, exiting the third keeps the first.
        Steps.settingsRow(last, R.id.fragment_settings_ll_account_manager);
        AccountManagerActivity again = Ui.next(AccountManagerActivity.class);
        ListView rows = (ListView) again.findViewById(R.id.lv_accountlist);
        // A tap on row 0 makes alice current before any account is exited.
        rows.getAdapter().getView(0, null, rows).performClick();
        Ui.idle();
        assertEquals("alice", Steps.current());
        // Row 2 is the phone account; it is not current, so exiting it leaves alice current.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.ibExit).performClick();
        Ui.idle();
        assertEquals(2, Steps.accounts());
        assertEquals("alice", Steps.current());
    }
}
