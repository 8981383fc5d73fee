package im.sum.viewer.pincodes;

/**
 * Which PIN a security request sets or clears.
 */
public enum PinType {
    APP_PIN,
    FAKE_PIN,
    DESTROY_PIN
}
