package im.sum.viewer.contacts;

/**
 * State of the select-all button on the synchronize screen.
 */
public enum ButtonState {
    SELECTED, UNSELECTED
}
