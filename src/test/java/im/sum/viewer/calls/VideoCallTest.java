/*
 * Runs a video call across two JVMs. Peer.callee starts Henry's side in a process of its own and
 * waits until he is online. Grace then marks henry-calling, which releases his answer step, and
 * opens the outgoing video screen. The test passes only when Henry's process also exits with
 * success.
 */
package im.sum.viewer.calls;

import fm.android.conference.webrtc.VideoCall;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class VideoCallTest {

    /** Grace video-calls Henry; he accepts on the incoming screen; both see the call, Grace hangs up. */
    @Test
    public void answeredVideoCall() throws Exception {
        Peer henry = Peer.callee("grace", "henry", HenryAnswersVideo.class);
        MainActivity main = Peer.logIn("grace");
        Peer.mark("henry-calling");
        main.startActivity(VideoCall.getOutIntent("henry"));
        VideoCall call = Ui.next(VideoCall.class);
        // The freeze_time view is taken to show until the call connects, so its hiding is the sign
        // of connection.
        Ui.waitFor("video call connected", () -> !call.findViewById(R.id.freeze_time).isShown());
        Peer.await("henry-in-call");
        Ui.click(call, R.id.toggle_microphone);
        Ui.click(call, R.id.stop_call);
        Ui.waitFor("call screen closed", call::isFinishing);
        henry.passes();
    }
}
