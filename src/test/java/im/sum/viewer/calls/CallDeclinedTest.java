/*
 * Has carol call daveo while DaveDeclines answers on the other side. Her call screen must finish,
 * and his test must pass.
 */
package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class CallDeclinedTest {

    /** Carol calls Dave, who declines: Carol's call screen closes. */
    @Test
    public void declinedCall() throws Exception {
        Peer peer = Peer.callee("carol", "daveo", DaveDeclines.class);
        AudioCallActivity call = Peer.call("carol", "daveo");
        // Nothing is clicked on carol's side, so only daveo's decline can finish this screen.
        Ui.waitFor("call screen closed on decline", call::isFinishing);
        peer.passes();
    }

}
