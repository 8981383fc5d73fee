/*
 * Keeps the GL view and each renderer's position, scaling and mirroring, and draws nothing.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for the WebRTC GL video renderer (no runnable engine is served here): it keeps the view
 * and each renderer's place in percent, and sets up no GL drawing.
 */
public class VideoRendererGui {

    private static GLSurfaceView surface;

    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;

        void setPosition(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    /**
     * The ready callback runs at once on the caller's thread in this stub, whereas WebRTC's
     * renderer runs it only after the view's GL context has been created.
     */
    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static synchronized YuvImageRenderer create(int x, int y, int width, int height,
                                                       RendererCommon.ScalingType scalingType, boolean mirror) {
        YuvImageRenderer renderer = new YuvImageRenderer();
        renderer.setPosition(x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        if (renderer instanceof YuvImageRenderer) {
            ((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
        }
    }
}
