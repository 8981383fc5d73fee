package im.sum.viewer.calls;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;
import im.sum.chat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rita's phone in BusyTest: she calls Quinn while he is on the phone; her call screen closes. */
@RunWith(Peer.Runner.class)
public class RitaCallsBusyQuinn {

    @Test
    public void callsBusy() throws Exception {
        MainActivity main = Peer.logIn("ritaa");
        Peer.mark("ritaa-ready");
        Peer.await("ritaa-calling");
        main.startActivity(AudioCallActivity.getOutIntent("quinn", MainActivity.class));
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        Ui.waitFor("call screen closed as busy", call::isFinishing);
    }
}
