package im.sum.viewer.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class IncomingSipCallTest {

    /** A phone number calls Kate; she accepts, talks and hangs up: the call was taken, so no voice mail. */
    @Test
    public void phoneCallAnswered() throws Exception {
        Server.start().register("katey", Peer.PASSWORD);
        Peer.logIn("katey");
        AudioCallActivity call = Peer.phoneRings("+15550001111", "katey");
        Ui.click(call, R.id.btn_accept);
        AudioCallTest.inCall(call);
        Ui.waitFor("the caller hears the answer", () -> Server.start().phoneLine("katey").equals("talking"));
        Ui.click(call, R.id.btn_cancel);
        // The assertion comes right after the click with no wait, so the cancel button must start
        // closing the screen at once.
        assertTrue(call.isFinishing());
        Ui.waitFor("the caller hears the hang-up", () -> Server.start().phoneLine("katey").equals("idle"));
        assertEquals("none", Server.start().voiceMail("katey", "15550001111"));
    }
}
