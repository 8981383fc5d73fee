package im.sum.data_types;

import android.graphics.drawable.Drawable;

/**
 * One entry of a contact's action menu: its label and icon.
 */
public class ContactsAction {

    private final String name;
    private final Drawable icon;

    public ContactsAction(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
