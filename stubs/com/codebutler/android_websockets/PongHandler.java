package com.codebutler.android_websockets;

/**
 * Stand-in for the android_websockets library's pong hook, which no registry serves. The clients
 * pass themselves as this type and implement no member of it, so it is a marker.
 */
public interface PongHandler {
}
