package im.sum.viewer.list_adapters.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder for a row that shows nothing (a phone contact already in the contact list).
 */
public class VHEmptyItem extends RecyclerView.ViewHolder {

    public VHEmptyItem(View itemView) {
        super(itemView);
    }
}
