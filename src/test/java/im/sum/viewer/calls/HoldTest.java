package im.sum.viewer.calls;

import android.content.Intent;
import android.telephony.TelephonyManager;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.AppRunner;
import im.sum.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class HoldTest {

    /**
     * Olga talks with Paul when a phone call rings on her phone: Paul hears the hold tone until it
     * is over. Then Paul hangs up, and Olga's call screen closes.
     */
    @Test
    public void holdWhilePhoneRings() throws Exception {
        Peer.clear("paulo-hears-hold", "paulo-hold-over");
        Peer paul = Peer.callee("olgaa", "paulo", PaulHearsHold.class);
        AudioCallActivity call = Peer.call("olgaa", "paulo");
        AudioCallTest.inCall(call);
        Peer.await("paulo-in-call");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        Peer.await("paulo-hears-hold");
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Peer.await("paulo-hold-over");
        Ui.waitFor("hang-up by Paul", call::isFinishing);
        paul.passes();
    }

    /** The system's phone-state broadcast. */
    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        Ui.idle();
    }
}
