package im.sum.viewer.calls;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class PushCallTest {

    /** Uma calls Vera, whose app is in the background: the push wakes it, Vera accepts, both talk. */
    @Test
    public void callWakesAppFromPush() throws Exception {
        Peer vera = Peer.callee("umaaa", "veraa", VeraAnswersPush.class);
        AudioCallActivity call = Peer.call("umaaa", "veraa");
        AudioCallTest.inCall(call);
        Peer.await("veraa-in-call");
        Ui.click(call, R.id.btn_cancel);
        vera.passes();
    }
}
