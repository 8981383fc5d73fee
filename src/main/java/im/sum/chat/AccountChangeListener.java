package im.sum.chat;

/**
 * Told by MainActivity when the current account is switched.
 */
public interface AccountChangeListener {
    void onAccountChanged();
}
