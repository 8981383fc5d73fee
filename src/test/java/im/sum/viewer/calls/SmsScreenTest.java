package im.sum.viewer.calls;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class SmsScreenTest {

    /** Nina, with a balance, opens the SMS screen from the calls tab: it shows her balance and counts what she types. */
    @Test
    public void smsScreen() throws Exception {
        Server.start().register("ninaa", Peer.PASSWORD);
        Server.start().setPaid("ninaa", true);
        MainActivity main = Peer.callsTab("ninaa");
        Ui.click(main, R.id.tbnEmailHistory);
        SmsActivity sms = Ui.next(SmsActivity.class);
        TextView balance = (TextView) sms.findViewById(R.id.tvBalance);
        Ui.waitFor("balance shown", () -> balance.getText().toString().equals("100€"));
        Ui.type(sms, R.id.et_main_sms_text, "See you at six");
        assertEquals("14", ((TextView) sms.findViewById(R.id.tv_symbols_length)).getText().toString());
    }
}
