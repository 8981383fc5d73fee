/*
 * Declares an abstract RecyclerView adapter that adds nothing of its own and hands the context and
 * cursor straight to AbstractPhoneCursorAdapter.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Cursor-backed base of the phone book synchronisation list.
 */
public abstract class AbstractSynchronizeAdapter<VH extends RecyclerView.ViewHolder> extends AbstractPhoneCursorAdapter<VH> {

    public AbstractSynchronizeAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }
}
