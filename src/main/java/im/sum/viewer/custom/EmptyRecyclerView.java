/*
 * Chooses which of three views is visible: the list itself, an optional waiting view, or an
 * optional empty view. Every change that could affect this choice, including an adapter swap, item
 * insertions or removals, a full data change, new views, or waiting starting or ending, leads to
 * checkState. checkState derives all three visibilities from the waiting flag and the adapter's
 * item count.
 */
package im.sum.viewer.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows a waiting view while data loads and an empty view when the adapter has
 * no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private View waitingView;
    private boolean waiting;

    /**
     * Moves and in-place item changes are not observed, since they cannot change whether the list
     * is empty.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkState();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering from the previous adapter stops its later updates from driving this view's
        // visibility.
        if (old != null) old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        checkState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkState();
    }

    public void setWaitingView(View waitingView) {
        this.waitingView = waitingView;
        checkState();
    }

    public void startWaiting() {
        waiting = true;
        checkState();
    }

    public void endWaiting() {
        waiting = false;
        checkState();
    }

    private void checkState() {
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        if (waitingView != null) waitingView.setVisibility(waiting ? VISIBLE : GONE);
        if (emptyView != null) emptyView.setVisibility(!waiting && empty ? VISIBLE : GONE);
        // At most one view is shown: while waiting only the waiting view; otherwise, with 0 items
        // only the empty view, and with 3 items only the list.
        setVisibility(!waiting && !empty ? VISIBLE : GONE);
    }
}
