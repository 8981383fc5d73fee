package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

@RunWith(AppRunner.class)
public class StaleCallTest {

    /**
     * Stela calls Steve, and her app dies before his ringing screen is up (no bye, no missed).
     * Her app starts again without the call; the screen's update gets a bye, so it closes at once.
     */
    @Test
    public void staleCallCloses() throws Exception {
        Peer.clear("steve-calling", "stela-called", "steve-rings", "stela-back", "steve-closed");
        Server.start().register("stela", Peer.PASSWORD);
        Server.start().register("steve", Peer.PASSWORD);
        Peer.logIn("steve");
        Peer stela = Peer.start(StelaRestarts.class);
        Peer.await("steve-calling");
        Ui.waitFor("incoming call", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(AudioCallActivity.class.getName());
        });
        Peer.mark("steve-rings");
        stela.passes();
        Peer restarted = Peer.start(StelaRestarts.class);
        Peer.await("stela-back");
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        long shown = System.currentTimeMillis();
        Ui.waitFor("stale call closed", call::isFinishing);
        // Closed by the bye, not by the screen's own 60 s ring timeout.
        assertTrue(System.currentTimeMillis() - shown < 45000);
        Peer.mark("steve-closed");
        restarted.passes();
    }
}
