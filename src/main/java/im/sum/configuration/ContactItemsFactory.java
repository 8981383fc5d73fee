package im.sum.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates contact item layouts by resource id; attachToRoot is false, so the container only
 * supplies layout parameters.
 */
public final class ContactItemsFactory {
    private LayoutInflater inflater;

    public ContactItemsFactory(Context ctx) {
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getAuthItem(ViewGroup container) {
        return inflater.inflate(R.layout.contactitemsfactory_0057, container, false);
    }

    public View getGetAuthItem(ViewGroup container) {
        return inflater.inflate(R.layout.contactitemsfactory_0056, container, false);
    }

    public View getSetAuthItem(ViewGroup container) {
        return inflater.inflate(R.layout.contactitemsfactory_005b, container, false);
    }

    public View getPhoneItem(ViewGroup container) {
        return inflater.inflate(R.layout.contactitemsfactory_0059, container, false);
    }

}
