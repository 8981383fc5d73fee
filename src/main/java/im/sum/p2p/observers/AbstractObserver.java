/*
 * Lets a PeerConnection observer subclass skip the signaling, ICE-gathering, data-channel and
 * renegotiation callbacks. Here these callbacks only log their arguments, so none of these events
 * changes any call state.
 */
package im.sum.p2p.observers;

import im.sum.utils.Log;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * Peer connection observer whose less used callbacks only log. Subclasses implement the candidate,
 * stream and connection-state callbacks.
 */
public abstract class AbstractObserver implements PeerConnection.Observer {

    private static final String TAG = AbstractObserver.class.getSimpleName();

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(TAG, "onSignalingChange " + signalingState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange " + iceGatheringState);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "onRenegotiationNeeded");
    }
}
