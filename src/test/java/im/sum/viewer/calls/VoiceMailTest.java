package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

@RunWith(AppRunner.class)
public class VoiceMailTest {

    /**
     * Mia declines a phone call, whose caller leaves a voice mail: it shows in her call history,
     * she plays it (the server marks it heard) and deletes it.
     */
    @Test
    public void playAndDelete() throws Exception {
        Server.start().register("miaaa", Peer.PASSWORD);
        MainActivity main = Peer.callsTab("miaaa");
        AudioCallActivity call = Peer.phoneRings("+15552223333", "miaaa");
        Ui.click(call, R.id.btn_decline);
        Ui.waitFor("ringing screen closed", call::isFinishing);
        Ui.click(main, R.id.tbtnCallsHistory);
        ListView history = (ListView) main.findViewById(R.id.lvCalls);
        Ui.waitFor("voice mail in the history", () -> voiceMail(history) >= 0);
        int at = voiceMail(history);
        // The row view is built from the adapter instead of the list's children, so it exists
        // without layout; this same view is then clicked and read.
        View row = history.getAdapter().getView(at, null, history);
        history.performItemClick(row, at, at);
        Ui.waitFor("voice mail heard", () -> Server.start().voiceMail("miaaa", "15552223333").equals("heard"));
        assertTrue(((ToggleButton) row.findViewById(R.id.tbPlayFragmentPeriodVoiceMail)).isChecked());
        row.findViewById(R.id.ibFragmentPeriodVoiceMailDelete).performClick();
        // The latest dialog is the confirm question raised by the delete button; the deletion
        // needs its Yes.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnYes).performClick();
        // The test waits for both conditions: the row gone from the list and the server's record
        // back to none.
        Ui.waitFor("voice mail deleted", () -> voiceMail(history) < 0
                && Server.start().voiceMail("miaaa", "15552223333").equals("none"));
    }

    /** The history row of the voice mail, or -1. */
    private static int voiceMail(ListView history) {
        // The adapter's null check sits in the loop condition, so a list without an adapter yet
        // gives -1 instead of throwing; the cast expects every item to be a CallItem.
        for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
            if (((CallItem) history.getAdapter().getItem(i)).getType() == CallType.VOICE_MAIL) {
                return i;
            }
        }
        return -1;
    }
}
