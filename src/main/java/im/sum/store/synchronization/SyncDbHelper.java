package im.sum.store.synchronization;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the local phone-book copy served by PhonebookContentProvider.
 */
public class SyncDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "phonebook.db";
    public static final int DB_VERSION = 1;

    public SyncDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SyncContract.createTable(db);
    }

    /**
     * The table is only a copy of the device contacts, so it is rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SyncContract.createTable(db);
    }
}
