/*
 * Puts quinn on a phone call from the dial pad, then lets the RitaCallsBusyQuinn test call him
 * while that call is live. Rita's side must pass and quinn's call must stay open. After he hangs
 * up, the server must report his line idle.
 */
package im.sum.viewer.calls;

import static org.junit.Assert.assertFalse;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class BusyTest {

    /** Quinn is on a phone call when Rita calls him: Rita's call ends as busy, Quinn's call goes on. */
    @Test
    public void busyCallee() throws Exception {
        Peer rita = Peer.callee("quinn", "ritaa", RitaCallsBusyQuinn.class);
        MainActivity main = Peer.callsTab("quinn");
        Ui.type(main, R.id.makeNumber, "15557778888");
        Ui.click(main, R.id.callBtn);
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        AudioCallTest.inCall(call);
        // Marked only after the in-call screen shows, so Rita's call arrives during the phone
        // call.
        Peer.mark("ritaa-calling");
        rita.passes();
        assertFalse(call.isFinishing());
        Ui.click(call, R.id.btn_cancel);
        Ui.waitFor("phone call over", () -> Server.start().phoneLine("quinn").equals("idle"));
    }
}
