package im.sum.viewer.calls;

import android.content.Intent;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;
import im.sum.connections.AccountConnections;
import im.sum.store.SUMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Vera's phone in PushCallTest: the app is in the background when the call comes as a push. */
@RunWith(Peer.Runner.class)
public class VeraAnswersPush {

    @Test
    public void answers() throws Exception {
        Peer.logIn("veraa");
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        Ui.waitFor("push socket", () -> connections.getPushClient().isConnectedSUM);
        // In the background the disconnect timer fires: the main sockets close, the push socket stays.
        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.BROADCAST_ACTION_DISCONNECT_ALL_BY_TIMER"));
        Ui.waitFor("main sockets closed", () -> !connections.getMessagesClient().isRealConnected());
        Peer.mark("veraa-ready");
        AudioCallActivity call = Peer.answer("veraa");
        Ui.waitFor("hang-up by the caller", call::isFinishing);
    }
}
