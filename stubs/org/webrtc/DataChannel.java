package org.webrtc;

/**
 * Stand-in for the WebRTC data channel (no runnable engine is served here). The code names it only
 * as an observer parameter; no channel is ever opened.
 */
public class DataChannel {
}
