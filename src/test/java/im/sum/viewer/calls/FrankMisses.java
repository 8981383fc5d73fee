/*
 * Callee side of CallMissedTest: logs in as frank, marks himself ready and waits for the caller's
 * signal. He takes the incoming call screen, marks that it rings and waits for it to close when
 * erin gives up. A notification naming erin must then remain.
 */
package im.sum.viewer.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Frank's phone in AudioCallTest: the call rings until the caller gives up; a missed-call notice stays. */
@RunWith(Peer.Runner.class)
public class FrankMisses {

    @Test
    public void misses() throws Exception {
        Peer.logIn("frank");
        Peer.mark("frank-ready");
        Peer.await("frank-calling");
        AudioCallActivity call = Ui.next(AudioCallActivity.class);
        // Marked only once the call screen exists, so the caller cancels while the call really
        // rings.
        Peer.mark("frank-ringing");
        Ui.waitFor("ringing screen closed", call::isFinishing);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The check looks through every posted notification instead of one id. It matches on the
        // caller's login in the text, and String.valueOf turns a missing text into "null" so the
        // check never throws.
        Ui.waitFor("missed-call notice", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("erin")) {
                    return true;
                }
            }
            return false;
        });
    }
}
