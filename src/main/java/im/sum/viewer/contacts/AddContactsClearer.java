package im.sum.viewer.contacts;

/**
 * Handed to MainActivity, which calls clear() to reset the add-contact search of the contacts tab.
 */
public class AddContactsClearer {

    private OnClearSearchContacts onClearSearchContacts;

    public void setOnClearSearchContacts(OnClearSearchContacts onClearSearchContacts) {
        this.onClearSearchContacts = onClearSearchContacts;
    }

    public void clear() {
        if (onClearSearchContacts != null) {
            onClearSearchContacts.onClear();
        }
    }
}
