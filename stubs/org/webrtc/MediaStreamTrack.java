package org.webrtc;

/**
 * Stand-in for the WebRTC track base class (no runnable engine is served here): an id and an
 * enabled flag.
 */
public class MediaStreamTrack {

    final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
