package im.sum.p2p.observers;

import im.sum.utils.Log;

import org.webrtc.SdpObserver;

/**
 * SDP observer whose create failure only logs. Subclasses implement the other callbacks.
 */
public abstract class AbstractSdpObserver implements SdpObserver {

    private static final String TAG = AbstractSdpObserver.class.getSimpleName();

    @Override
    public void onCreateFailure(String error) {
        Log.d(TAG, "onCreateFailure: " + error);
    }
}
