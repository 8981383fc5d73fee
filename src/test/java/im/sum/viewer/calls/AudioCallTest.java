package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;

import android.view.View;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class AudioCallTest {

    /** Alice calls Bob (on his own phone); Bob accepts; both talk, then Alice hangs up. */
    @Test
    public void answeredCall() throws Exception {
        Peer bob = Peer.callee("alice", "bobby", BobAnswers.class);
        AudioCallActivity call = Peer.call("alice", "bobby");
        inCall(call);
        Ui.click(call, R.id.microphone_control);
        Ui.click(call, R.id.spiker_control);
        Peer.await("bobby-in-call");
        Ui.click(call, R.id.btn_cancel);
        assertTrue(call.isFinishing());
        bob.passes();
    }

    /** Waits for the in-call screen with its running timer. */
    static void inCall(AudioCallActivity call) {
        Ui.waitFor("in-call screen", () -> {
            View timer = call.findViewById(R.id.chronometer_encrypting);
            return timer != null && timer.isShown();
        });
    }
}
