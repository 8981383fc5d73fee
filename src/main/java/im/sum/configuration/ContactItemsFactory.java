/*
 * Inflates the four contact row layouts with a LayoutInflater obtained once in the constructor.
 */
package im.sum.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ContactItemsFactory {
    private LayoutInflater inflater;

    public ContactItemsFactory(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getAuthItem(ViewGroup container) {
        // With attachToRoot false the container's layout params are applied, but the caller must
        // add the returned view itself.
        return inflater.inflate(R.layout.contact_item_auth, container, false);
    }

    public View getGetAuthItem(ViewGroup container) {
        return inflater.inflate(R.layout.contact_item_get_auth, container, false);
    }

    public View getSetAuthItem(ViewGroup container) {
        return inflater.inflate(R.layout.contact_item_set_auth, container, false);
    }

    public View getPhoneItem(ViewGroup container) {
        return inflater.inflate(R.layout.contact_item_phone, container, false);
    }

}
