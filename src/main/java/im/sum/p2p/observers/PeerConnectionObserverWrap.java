/*
 * Decorates a WebRTC PeerConnection.Observer so that nothing the delegate throws escapes into the
 * code that invoked the callback. Each callback forwards its argument unchanged to the wrapped
 * observer inside a try block. Any Throwable, Errors included, goes to the subclass's onError, and
 * the callback then returns normally. Every callback except onRenegotiationNeeded is final, so
 * subclasses can only customize error handling and renegotiation.
 */
package im.sum.p2p.observers;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public abstract class PeerConnectionObserverWrap implements PeerConnection.Observer {

    /**
     * Delegate that receives every callback. A null delegate makes each callback fail with a
     * NullPointerException, which is routed to onError like any other failure.
     */
    private PeerConnection.Observer observer;

    public PeerConnectionObserverWrap(PeerConnection.Observer observer) {
        this.observer = observer;
    }

    /**
     * Receives whatever the delegate threw and runs on the same thread as the failing callback.
     * Implementations that touch UI must post to the main thread themselves.
     */
    public abstract void onError(Throwable t);

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        try {
            observer.onSignalingChange(signalingState);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        try {
            observer.onIceConnectionChange(iceConnectionState);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        try {
            observer.onIceGatheringChange(iceGatheringState);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        try {
            observer.onIceCandidate(iceCandidate);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        try {
            observer.onAddStream(mediaStream);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
        try {
            observer.onRemoveStream(mediaStream);
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        try {
            observer.onDataChannel(dataChannel);
        } catch (Throwable t) {
            onError(t);
        }
    }

    /**
     * Left overridable, unlike the other callbacks. An override replaces both the forwarding and
     * the error capture unless it calls super.
     */
    @Override
    public void onRenegotiationNeeded() {
        try {
            observer.onRenegotiationNeeded();
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
        try {
            observer.onIceConnectionReceivingChange(b);
        } catch (Throwable t) {
            onError(t);
        }
    }
}
