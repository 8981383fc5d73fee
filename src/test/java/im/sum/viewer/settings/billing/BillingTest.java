/*
 * Drives the billing screens of a newly logged-in account in one ordered run. It reads the balance
 * the server reports in settings, then opens the balance hub and its tariff page. It then takes
 * the purchase flow through the residence question to the bank page twice: once answered no, once
 * answered yes with a country picked. It checks that each answer loads an order URL into the bank
 * page's WebView, that the two orders differ, and that with nothing paid a new purchase screen
 * still shows the subscription as not active. The quiz screen stays open under the bank page,
 * which is why it can be answered a second time.
 */
package im.sum.viewer.settings.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.viewer.account.balance.AccountBalanceActivity;
import im.sum.viewer.account.balance.TariffManagerActivity;
import im.sum.viewer.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class BillingTest {

    @Test
    public void balanceTariffsAndAnUnpaidCardPayment() {
        MainActivity main = SettingsSteps.logInNew("billuser");
        // The balance the server reports, the balance hub and its tariff page, and back.
        SettingsSteps.settingsRow(main, R.id.settings_manage_balance);
        // The balance label is filled in after the server answers, so the test polls until it
        // reads "0€", the value expected for a new account.
        Ui.waitFor("balance from the server", () -> "0€".equals(text(main, R.id.settings_tv_balance_value)));
        AccountBalanceActivity hub = Ui.next(AccountBalanceActivity.class);
        Ui.click(hub, R.id.btn_tariff);
        TariffManagerActivity tariffs = Ui.next(TariffManagerActivity.class);
        Ui.click(tariffs, R.id.tariff_back);
        // The back button is expected to call finish on the tariff page; isFinishing turns true
        // from that call on, before the activity is actually destroyed.
        assertTrue(tariffs.isFinishing());

        // Buying: answered "not an EU resident" by mistake first (no VAT), the bank's page opens with the order.
        Ui.click(main, R.id.fragment_settings_ll_go_to_purchase);
        BuySubscription buy = Ui.next(BuySubscription.class);
        assertEquals(buy.getString(R.string.subscription_not_active), text(buy, R.id.tv_subscription_state));
        Ui.click(buy, R.id.btn_buy);
        ResidenceQuiz quiz = Ui.next(ResidenceQuiz.class);
        Ui.click(quiz, R.id.buttonNo);
        BankPage bank = Ui.next(BankPage.class);
        // Robolectric's WebView shadow records the last URL passed to it, so the order can be read
        // without any network; the URL itself is the assertion message, so a failure shows it.
        String order = shadowOf((WebView) bank.findViewById(R.id.wv_bank_page)).getLastLoadedUrl();
        assertTrue(order, order.startsWith("https://") && order.contains("order="));

        // Back from that page, answered again: an EU resident picks the country for the VAT, another order.
        Ui.click(bank, R.id.btn_bank_back);
        assertTrue(bank.isFinishing());
        // The same quiz instance is clicked again, because closing the bank page returned to it
        // rather than starting a new quiz.
        Ui.click(quiz, R.id.buttonYes);
        CountryList countries = Ui.next(CountryList.class);
        ListView list = (ListView) countries.findViewById(R.id.lv_countries);
        // A row view is built for position 0 and passed to performItemClick with row id 0, which
        // fires the list's item click listener as a tap on the first country would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BankPage vatBank = Ui.next(BankPage.class);
        String vatOrder = shadowOf((WebView) vatBank.findViewById(R.id.wv_bank_page)).getLastLoadedUrl();
        // The VAT order must differ from the first URL, so a second order was made rather than the
        // first one reused.
        assertTrue(vatOrder, vatOrder.contains("order=") && !vatOrder.equals(order));

        // Nothing was paid: the subscription is still not active.
        buy.finish();
        Ui.click(main, R.id.fragment_settings_ll_go_to_purchase);
        BuySubscription again = Ui.next(BuySubscription.class);
        assertEquals(buy.getString(R.string.subscription_not_active), text(again, R.id.tv_subscription_state));
    }

    /**
     * Casts the view to TextView, so an id that names another kind of view throws
     * ClassCastException, and an id absent from the activity gives a NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
