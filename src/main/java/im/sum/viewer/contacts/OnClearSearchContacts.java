package im.sum.viewer.contacts;

/**
 * Called when the add-contact search has to be cleared.
 */
public interface OnClearSearchContacts {
    void onClear();
}
