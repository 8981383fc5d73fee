/*
 * Creates a group of sarah and tomas through the server and runs TomasAnswersGroup as the other
 * member. sarah then starts an audio call to the group's room and hangs up once tomas has marked
 * that he is in the call.
 */
package im.sum.viewer.calls;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class GroupCallTest {

    /** Sara calls her group with Tomas; he accepts; both talk until Sara hangs up. */
    @Test
    public void groupCall() throws Exception {
        Server.start().register("sarah", Peer.PASSWORD);
        Server.start().register("tomas", Peer.PASSWORD);
        // The group, made on Sara's other device.
        String room = new JSONObject(new JSONObject(Server.start().send("sarah",
                "{\"action\":\"GroupChats\",\"subaction\":\"Create\",\"id\":\"1\",\"roomname\":\"band\",\"p1\":\"tomas\"}"))
                .getString("data")).getString("roomid");
        // The three signals this test waits on are cleared before the peer test starts.
        Peer.clear("tomas-ready", "tomas-calling", "tomas-in-call");
        Peer tomas = Peer.start(TomasAnswersGroup.class);
        Peer.await("tomas-ready");
        MainActivity main = Peer.logIn("sarah");
        // The room id comes from the server's create reply; the call starts only once sarah's
        // account holds that group.
        Ui.waitFor("the group", () -> SUMApplication.app().getCurrentAccount().getGroup(room) != null);
        // Marked after the group is known and before the call starts.
        Peer.mark("tomas-calling");
        // The room id goes to the call screen both as the target of the out intent and as the
        // GROUP_ROOM_ID extra.
        main.startActivity(AudioCallActivity.getOutIntent(room, MainActivity.class).putExtra("GROUP_ROOM_ID", room));
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        AudioCallTest.inCall(call);
        // sarah hangs up only after tomas has marked that he is in the call.
        Peer.await("tomas-in-call");
        Ui.click(call, R.id.btn_cancel);
        tomas.passes();
    }
}
