package org.webrtc;

/**
 * Stand-in for the WebRTC renderer helpers (no runnable engine is served here): the scaling type.
 */
public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
