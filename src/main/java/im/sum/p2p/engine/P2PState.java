package im.sum.p2p.engine;

/**
 * Connection state of a call engine.
 */
public enum P2PState {
    WAITING,
    INITIALIZING,
    UP,
    DOWN
}
