package im.sum.viewer.list_adapters.model;

import android.view.View;

/**
 * Holder for a phone contact that is not an app user.
 */
public class VHPhoneItem extends VHBaseHolder {

    public VHPhoneItem(View itemView) {
        super(itemView);
    }
}
