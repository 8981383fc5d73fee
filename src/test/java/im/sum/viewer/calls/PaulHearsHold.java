package im.sum.viewer.calls;

import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Paul's phone in HoldTest: he answers, hears the hold tone come and go, then hangs up. */
@RunWith(Peer.Runner.class)
public class PaulHearsHold {

    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Test
    public void hearsHold() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Peer.logIn("paulo");
        Peer.mark("paulo-ready");
        AudioCallActivity call = Peer.answer("paulo");
        Ui.waitFor("hold tone", this::holdTone);
        Peer.mark("paulo-hears-hold");
        Ui.waitFor("hold tone over", () -> !holdTone());
        Peer.mark("paulo-hold-over");
        Ui.click(call, R.id.btn_cancel);
    }

    /** A tone that loops while the call is up: the ringing has stopped, so it is the hold tone. */
    private boolean holdTone() {
        for (MediaPlayer p : players) {
            if (p.isLooping() && p.isPlaying()) {
                return true;
            }
        }
        return false;
    }
}
