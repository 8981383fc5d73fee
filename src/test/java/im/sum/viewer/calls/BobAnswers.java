package im.sum.viewer.calls;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Bob's phone in AudioCallTest: the call rings, he accepts and talks until Alice hangs up. */
@RunWith(Peer.Runner.class)
public class BobAnswers {

    @Test
    public void answers() throws Exception {
        Peer.logIn("bobby");
        Peer.mark("bobby-ready");
        Peer.await("bobby-calling");
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        Ui.click(call, R.id.btn_accept);
        AudioCallTest.inCall(call);
        Peer.mark("bobby-in-call");
        Ui.waitFor("hang-up by the caller", call::isFinishing);
    }
}
