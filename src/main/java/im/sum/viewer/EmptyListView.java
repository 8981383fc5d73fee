package im.sum.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose empty view stays hidden while the list is still loading, so "no items" is not
 * shown before the data has arrived.
 */
public class EmptyListView extends ListView {

    private View emptyView;
    private boolean progress;

    public EmptyListView(Context context) {
        super(context);
    }

    public EmptyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEmptyView(View view) {
        emptyView = view;
        if (progress) {
            if (view != null) view.setVisibility(GONE);
        } else {
            super.setEmptyView(view);
        }
    }

    /**
     * While in progress the empty view is detached and hidden. Ending the progress hands it back
     * to the list, which shows it only if the adapter is empty.
     */
    public void setProgress(boolean progress) {
        this.progress = progress;
        if (progress) {
            super.setEmptyView(null);
            if (emptyView != null) emptyView.setVisibility(GONE);
        } else {
            super.setEmptyView(emptyView);
        }
    }
}
