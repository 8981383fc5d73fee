package org.webrtc;

/**
 * Stand-in for the WebRTC video renderer (no runnable engine is served here): it wraps the target
 * it would draw to and draws nothing.
 */
public class VideoRenderer {

    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
