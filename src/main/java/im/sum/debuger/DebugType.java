package im.sum.debuger;

/**
 * Category of a DebugArg; DebuggerConfiguration chooses which categories are written to the log.
 */
public enum DebugType {
    OTHER, AUTH, REG, RECONNECT, SYNC, FLS, WBRTC,
    // the categories DebugDialog's check boxes name by their tags
    ALL, APP, NETWORK_SEND, NETWORK_RECEIVE, DB_SEND, DB_RECEIVE, ENCRYPTOR_ENCRYPT, ENCRYPTOR_DECRYPT
}
