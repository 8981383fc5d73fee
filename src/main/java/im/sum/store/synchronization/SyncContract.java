/*
 * Holds the provider authority, the phonebook content URI and MIME type, and the SQL that builds
 * the phonebook table. createTable drops any existing phonebook table before creating it, so
 * calling it discards every stored row.
 */
package im.sum.store.synchronization;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import im.sum.utils.Log;

public class SyncContract {

	public static final Uri BASE_CONTENT_URI = Uri
			.parse(ContentResolver.SCHEME_CONTENT + "://" + "im.sum.store.synchronization");
	
	private static final String TAG = SyncContract.class.getSimpleName();
	
	private static String CREATE_TABLE_PHONEBOOK=
			"CREATE TABLE phonebook ( "
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
			
			+"phone TEXT NOT NULL , "
			+"email TEXT , "
			+"avatar_id TEXT , "
			+"name INTEGER , "
			+"phone_locale TEXT , "
			+"name_low TEXT "
			
			+");";

	public static void createTable(SQLiteDatabase db)
	{
		Log.i(TAG, " Creating tables ");
		// Dropping first lets createTable run on a database that already has the table without a
		// "table already exists" error.
		db.execSQL("DROP TABLE IF EXISTS phonebook");
		db.execSQL(CREATE_TABLE_PHONEBOOK);
	}

	public interface PHONEBOOK {
		String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."+BASE_CONTENT_URI.getAuthority()+".phonebook";
		Uri CONTENT_URI = Uri.parse("content://im.sum.store.synchronization/phonebook");
	}


}
