/*
 * Registers an account on Server and marks it paid, then logs in. It checks that the key
 * subscription end the app reads falls next year, that the purchase screen shows it in its "valid
 * until" text, and that settings show the same date beside a balance of "100€".
 */
package im.sum.viewer.settings.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Calendar;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.messages.Chats;
import im.sum.viewer.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class PaidTest {

    /** A paid account: its balance and the end of its key subscription, a year ahead. */
    @Test
    public void paidAccountShowsBalanceAndSubscriptionEnd() {
        Server.start().register("paiduser", "secret123");
        Server.start().setPaid("paiduser", true);
        MainActivity main = Chats.logIn("paiduser", "secret123");
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        // The subscription reaches the account only after login, so the test polls until its
        // formatted end is no longer null.
        Ui.waitFor("subscription from the server", () -> account.keySubscriptionFormatted() != null);
        String end = account.keySubscriptionFormatted();
        // Only the year is checked: the current year from Calendar plus one must close the string,
        // whatever format the day and month take.
        assertTrue(end, end.endsWith(Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1)));

        SettingsSteps.settingsRow(main, R.id.fragment_settings_ll_go_to_purchase);
        BuySubscription buy = Ui.next(BuySubscription.class);
        // The expected text is subscription_valid_until filled with the same end date, so the
        // screen and the Account must agree character for character.
        assertEquals(buy.getString(R.string.subscription_valid_until, end), ((TextView) buy.findViewById(R.id.tv_subscription_state)).getText().toString());
        Ui.waitFor("balance", () -> "100€".equals(((TextView) main.findViewById(R.id.settings_tv_balance_value)).getText().toString()));
        assertEquals(end, ((TextView) main.findViewById(R.id.fragment_settings_tv_purchase_date)).getText().toString());
    }
}
