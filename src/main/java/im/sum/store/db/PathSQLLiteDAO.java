/*
 * Stores name-to-path pairs in the FilePathTable of a local SQLite database and reads them back.
 * Every public method is synchronized on the DAO and opens the database through the shared helper.
 * Each one closes both the database and the helper in a finally block, so no connection stays open
 * between calls. Inserts never replace, so saving the same name twice leaves two rows.
 */
package im.sum.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import im.sum.utils.Log;

import java.util.Map;
import java.util.TreeMap;

public class PathSQLLiteDAO implements PathDAO {
    private static final String TAG = PathSQLLiteDAO.class.getName();
    private PathSQLLiteHelper pathDAO;

    public PathSQLLiteDAO(Context context){
        pathDAO = new PathSQLLiteHelper(context);
    }

    @Override
    public synchronized void savePath(String path, String name) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = pathDAO.getWritableDatabase();
        try {
            cv.put("filename", name);
            cv.put("filepath", path);
            // insert returns -1 on failure instead of throwing; the id is only logged and not
            // returned.
            long rowID = db.insert("FilePathTable", null, cv);

            Log.d(TAG, "row inserted, ID = " + rowID);
        }finally {
            db.close();
            pathDAO.close();
        }


    }

    @Override
    public synchronized String getPath(String name) {
        String result = null;
        SQLiteDatabase db = pathDAO.getWritableDatabase();
        String query = "SELECT * FROM FilePathTable WHERE filename = ?";
        Cursor cursor = db.rawQuery(query, new String[]{name});

        try {
            // Scans the rows for the name in table order and returns the first non-null filepath;
            // returns null when the name is absent.
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    if (filePath != null) {
                        result = filePath;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            return result;
        }finally {
            db.close();
            cursor.close();
            pathDAO.close();
        }


    }

    @Override
    public synchronized Map<String, String> getAll() {
        SQLiteDatabase db = pathDAO.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM FilePathTable", null);
        // The TreeMap keeps keys sorted by filename; if a name was saved several times, the row
        // read last overwrites the earlier ones.
        Map<String, String> resultMap = new TreeMap<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    resultMap.put(fileName, filePath);
                } while (cursor.moveToNext());
            }
            return resultMap;
        }finally {
            db.close();
            cursor.close();
            pathDAO.close();
        }

    }

    class PathSQLLiteHelper extends SQLiteOpenHelper {
        public PathSQLLiteHelper(Context context) {
            // Database file "filePathDB" at schema version 1; onCreate runs only when the file
            // does not exist yet.
            super(context, "filePathDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table FilePathTable ("
                    + "id integer primary key autoincrement,"
                    + "filename text,"
                    + "filepath text" + ");");
            Log.d(TAG, "onCreate: FilePathTable");

        }


        /**
         * Only logs, so a version bump leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade: " + db + " oldVersion:" + oldVersion + " newVersion:" + newVersion);
        }
    }
}
