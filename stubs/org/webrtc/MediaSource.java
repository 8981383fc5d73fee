package org.webrtc;

/**
 * Stand-in for the WebRTC media source (no runnable engine is served here): it carries no media
 * and only remembers whether it was disposed.
 */
public class MediaSource {

    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
