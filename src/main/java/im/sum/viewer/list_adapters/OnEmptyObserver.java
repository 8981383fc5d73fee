package im.sum.viewer.list_adapters;

/**
 * Told whether the phone book list has no rows.
 */
public interface OnEmptyObserver {
    void isEmptyPhoneBook(boolean isEmpty);
}
