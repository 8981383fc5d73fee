package org.webrtc;

/**
 * Stand-in for the WebRTC audio track (no runnable engine is served here); it plays nothing.
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
