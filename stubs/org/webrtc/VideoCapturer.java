package org.webrtc;

/**
 * Stand-in for the WebRTC camera capturer (no runnable engine is served here): it names a device
 * and opens no camera.
 */
public class VideoCapturer {

    private final String deviceName;
    private boolean disposed;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public static VideoCapturer create(String deviceName) {
        return new VideoCapturer(deviceName);
    }

    public void dispose() {
        disposed = true;
    }
}
