/*
 * Callee side of CallDeclinedTest: logs in as daveo, marks himself ready and waits for the calling
 * signal. He then declines the incoming call and waits for its screen to finish.
 */
package im.sum.viewer.calls;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Dave's phone in AudioCallTest: the call rings and he declines it. */
@RunWith(Peer.Runner.class)
public class DaveDeclines {

    @Test
    public void declines() throws Exception {
        Peer.logIn("daveo");
        Peer.mark("daveo-ready");
        Peer.await("daveo-calling");
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        Ui.click(call, R.id.btn_decline);
        Ui.waitFor("call screen closed", call::isFinishing);
    }
}
