package org.webrtc;

/**
 * Stand-in for the WebRTC microphone source (no runnable engine is served here); it carries no
 * media.
 */
public class AudioSource extends MediaSource {
}
