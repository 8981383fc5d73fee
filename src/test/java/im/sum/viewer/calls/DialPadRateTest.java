/*
 * Checks that a number typed on the calls tab's dial pad shows its country and its per-minute
 * rate.
 */
package im.sum.viewer.calls;

import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;


@RunWith(AppRunner.class)
public class DialPadRateTest {

    /** Lena types a German number on the dial pad and sees its country and per-minute rate. */
    @Test
    public void rateOfTypedNumber() throws Exception {
        Server.start().register("lenaa", Peer.PASSWORD);
        MainActivity main = Peer.callsTab("lenaa");
        Ui.type(main, R.id.makeNumber, "+49 151 1234567");
        TextView rate = (TextView) main.findViewById(R.id.rate);
        TextView country = (TextView) main.findViewById(R.id.country);
        // The country text is trimmed, but the rate must match exactly. The rate view must also be
        // shown, so text set on a hidden view does not pass.
        Ui.waitFor("rate and country", () -> rate.getText().toString().equals("0.03€")
                && country.getText().toString().trim().equals("Germany") && rate.isShown());
    }
}
