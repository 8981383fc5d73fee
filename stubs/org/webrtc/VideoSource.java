package org.webrtc;

/**
 * Stand-in for the WebRTC camera source (no runnable engine is served here); it holds its capturer
 * and carries no media.
 */
public class VideoSource extends MediaSource {

    final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }
}
