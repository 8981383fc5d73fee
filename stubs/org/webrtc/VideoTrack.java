package org.webrtc;

import java.util.LinkedList;

/**
 * Stand-in for the WebRTC video track (no runnable engine is served here): it keeps the renderers
 * added to it and draws nothing.
 */
public class VideoTrack extends MediaStreamTrack {

    private final LinkedList<VideoRenderer> renderers = new LinkedList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
