package im.sum.viewer.calls;

import fm.android.conference.webrtc.VideoCall;

import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Henry's phone in VideoCallTest: the video call rings, he accepts and talks until Grace hangs up. */
@RunWith(Peer.Runner.class)
public class HenryAnswersVideo {

    @Test
    public void answers() throws Exception {
        Peer.logIn("henry");
        Peer.mark("henry-ready");
        Peer.await("henry-calling");
        CallIncomingActivity ringing = Ui.next(CallIncomingActivity.class);
        Ui.click(ringing, R.id.acceptCallBut);
        VideoCall call = Ui.next(VideoCall.class);
        Ui.waitFor("video call connected", () -> call.findViewById(R.id.toggle_microphone).isClickable());
        Peer.mark("henry-in-call");
        Ui.waitFor("hang-up by the caller", call::isFinishing);
    }
}
