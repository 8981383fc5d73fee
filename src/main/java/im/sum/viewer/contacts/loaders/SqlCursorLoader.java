package im.sum.viewer.contacts.loaders;

import android.content.Context;
import android.content.CursorLoader;

import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;

/**
 * Loads every row of the local phonebook table, sorted by name.
 */
public class SqlCursorLoader extends CursorLoader {

    public SqlCursorLoader(Context context) {
        super(context, SyncContract.PHONEBOOK.CONTENT_URI, null, null, null,
                PhonebookContentProvider.DEFAULT_SORT_ORDER);
    }
}
