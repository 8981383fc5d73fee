package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;


@RunWith(AppRunner.class)
public class SipCallTest {

    /**
     * Ivan dials a phone number on the calls tab; the server's far end answers; the call runs
     * until he hangs up, then shows in his call history.
     */
    @Test
    public void callToPhoneNumber() throws Exception {
        Server.start().register("ivanov", Peer.PASSWORD);
        MainActivity main = Peer.callsTab("ivanov");
        Ui.type(main, R.id.makeNumber, "15551234567");
        Ui.click(main, R.id.callBtn);
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        AudioCallTest.inCall(call);
        Ui.click(call, R.id.btn_cancel);
        assertTrue(call.isFinishing());
        ListView history = (ListView) main.findViewById(R.id.lvCalls);
        Ui.waitFor("the call in the history list", () -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
    }
}
