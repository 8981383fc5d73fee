/*
 * Callback for a click on a list item, given its view and position.
 */
package im.sum.viewer.list_adapters;

import android.view.View;

public interface IRecyclerListener {
    void onItemClick(View view, int position);
}
