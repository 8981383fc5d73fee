package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class CallMissedTest {

    /** Erin calls Frank and gives up while it rings: Frank's screen closes with a missed-call notice. */
    @Test
    public void missedCall() throws Exception {
        Peer peer = Peer.callee("erin", "frank", FrankMisses.class);
        AudioCallActivity call = Peer.call("erin", "frank");
        Peer.await("frank-ringing");
        Ui.click(call, R.id.btnCancelCall);
        assertTrue(call.isFinishing());
        peer.passes();
    }

}
