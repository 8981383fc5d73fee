package org.webrtc;

/**
 * Stand-in for the WebRTC SDP callback interface (no runnable engine is served here).
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
