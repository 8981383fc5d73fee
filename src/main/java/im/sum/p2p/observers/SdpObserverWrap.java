/*
 * Decorates an SdpObserver so that exceptions from the delegate, and failures reported by WebRTC,
 * both reach the subclass's onError instead of propagating.
 */
package im.sum.p2p.observers;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class SdpObserverWrap implements SdpObserver {

    private SdpObserver observer;

    public SdpObserverWrap(SdpObserver observer) {
        this.observer = observer;
    }

    public abstract void onError(Throwable t);

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        try {
            observer.onCreateSuccess(sdp);
        } catch (Throwable t) {
           onError(t);
        }
    }

    @Override
    public void onSetSuccess() {
        try {
            observer.onSetSuccess();
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public void onCreateFailure(String s) {
        try {
            observer.onCreateFailure(s);
            // Runs only if the delegate returned normally. If the delegate threw, onError gets
            // that throwable instead, so each failure produces exactly one onError call.
            onError(new RuntimeException("onCreateFailure: " + s));
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public void onSetFailure(String s) {
        try {
            observer.onSetFailure(s);
            onError(new RuntimeException("onSetFailure: " + s));
        } catch (Throwable t) {
            onError(t);
        }
    }
}
