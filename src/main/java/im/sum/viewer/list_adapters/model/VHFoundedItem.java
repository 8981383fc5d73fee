package im.sum.viewer.list_adapters.model;

import android.view.View;

/**
 * Holder for a phone contact that was found among the app's users.
 */
public class VHFoundedItem extends VHBaseHolder {

    public VHFoundedItem(View itemView) {
        super(itemView);
    }
}
