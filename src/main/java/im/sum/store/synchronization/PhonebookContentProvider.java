/*
 * Exposes the phonebook SQLite table through the authority im.sum.store.synchronization. The path
 * "phonebook" addresses the whole table and "phonebook/#" a single row by _id. Queries, inserts,
 * updates and deletes go through the SyncDbHelper created in onCreate, and each write ends in
 * notifyChange. notifyChange coalesces bursts of writes, so observers of the phonebook URI get one
 * notification once writes pause rather than one per row.
 */
package im.sum.store.synchronization;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhonebookContentProvider extends ContentProvider {

	private static final UriMatcher URI_MATCHER;
	private SyncDbHelper dbHelper;
	static {
		URI_MATCHER=new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("im.sum.store.synchronization", "phonebook", PhonebookContentProvider.PHONEBOOK);
		URI_MATCHER.addURI("im.sum.store.synchronization", "phonebook/#", PhonebookContentProvider.PHONEBOOK_ID);

	}
	private static final String TAG=PhonebookContentProvider.class.getSimpleName();
	private static final int PHONEBOOK=1;
	private static final int PHONEBOOK_ID=2;
	public static String DEFAULT_SORT_ORDER = "name COLLATE LOCALIZED ASC";

	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");
		dbHelper=new SyncDbHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A URI outside the two patterns throws IllegalArgumentException, as it does in insert,
		// update and delete; getType returns null for it instead.
		int match=URI_MATCHER.match(uri);
		SQLiteQueryBuilder qBuilder= new SQLiteQueryBuilder();
		String groupBy = null;
		switch (match) {
		case PHONEBOOK:
			qBuilder.setTables("phonebook");

			if (TextUtils.isEmpty(sortOrder)) {
			}

			break;
		case PHONEBOOK_ID:
			qBuilder.setTables("phonebook");
			// The row id from the path becomes an extra WHERE term, which the query builder
			// combines with the caller's selection.
			qBuilder.appendWhere("_id=");
			qBuilder.appendWhere(uri.getLastPathSegment()); // Adds the record ID
															// to the WHERE
			break;

		default:
			throw new IllegalArgumentException("Invalid uri " + uri);
		}
		SQLiteDatabase db=dbHelper.getReadableDatabase();

		Cursor ret = qBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
		if (ret == null) {
			Log.i(TAG, "Query: failed. Uri: " + uri);
		} else {
			// Registering the notification URI lets cursors held by clients receive the
			// notifications sent after writes.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		int match=URI_MATCHER.match(uri);
		String s = null;

		switch (match) {
		case PHONEBOOK:
			s = SyncContract.PHONEBOOK.CONTENT_TYPE;
			break;
		case PHONEBOOK_ID:
			s = "vnd.android.cursor.item/vnd.im.sum.store.synchronization.phonebook";
			break;
		}
        return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri noteUri;
		switch (URI_MATCHER.match(uri)) {
		case PHONEBOOK:
			// Both patterns insert a new row into the table. An id in the URI is not used, and the
			// returned URI is built from the id SQLite assigns.
			long rowId = dbHelper.getWritableDatabase().insertOrThrow("phonebook", null, values);
			noteUri = ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, rowId);
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case PHONEBOOK_ID:
			rowId = dbHelper.getWritableDatabase().insertOrThrow("phonebook", null, values);
			noteUri = ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, rowId);
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Unvalid URI: " + uri);
		}
		notifyChange();
		return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (URI_MATCHER.match(uri)) {
		case PHONEBOOK_ID:
			String itemId = uri.getLastPathSegment();
			// The id is prepended to the caller's selection and arguments. For example, selection
			// "name=?" with args [x] on phonebook/5 becomes "_id=? AND (name=?)" with args [5, x].
			if (!TextUtils.isEmpty(itemId)) {

				if (TextUtils.isEmpty(selection)) {
					selection = "_id=?";
					selectionArgs = new String[] {itemId };
				} else {
					selection = "_id=? AND (" + selection + ")";
					List<String> oldArgs = new ArrayList<>(Arrays.asList(selectionArgs));
					oldArgs.add(0, itemId);
					selectionArgs = oldArgs.toArray(new String[0]);
				}
			}
		// PHONEBOOK_ID has no break and continues here, deleting with the narrowed selection; a
		// bare PHONEBOOK URI deletes whatever the caller's selection matches.
		case PHONEBOOK:
			count= db.delete("phonebook", selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unvalid URI: " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		switch (URI_MATCHER.match(uri)) {
		case PHONEBOOK:
			count = dbHelper.getWritableDatabase().update("phonebook", values, selection, selectionArgs);
			notifyChange();
			break;
		case PHONEBOOK_ID:
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String id=uri.getLastPathSegment();
		
			count = db.update("phonebook", values, "_id=" +
					id, selectionArgs);
			  notifyChange();
			  break;

		default:
			throw new IllegalArgumentException("Invalid uri " + uri);
		}

		return count;
	}	
	public SQLiteDatabase getDatabase() {
		return dbHelper.getReadableDatabase();
	}
	private Uri mChangedUris;
	private final Object mNotifyLock = new Object();
	/**
	 * Sends one change notification for the pending URI and then clears it, so a later run with
	 * nothing pending does nothing.
	 */
	private Runnable mNotifyChange=new Runnable() {
		
		@Override
		public void run() {
			synchronized (mNotifyLock) {
			    if(mChangedUris!=null && mChangedUris.getPath()!=null)
			    {
			    	    
			    	  Uri uri=mChangedUris;
				      Log.d(TAG, "notifying change. Uri: " + uri);
				      
				      getContext().getContentResolver().notifyChange(uri, null);
			    }
	              mChangedUris=null;

			}

		}	
	};
	/**
	 * Bound to the looper of the thread that constructs the provider, which is where delayed
	 * notifications run.
	 */
	private Handler mNotifyHandler=new Handler();
	/**
	 * Time of the previous notifyChange call in milliseconds; it stays zero until the first call.
	 */
	long last_notify=0;
	// Coalesces change notifications arriving within one second of each other
	private void notifyChange()
	{
		mChangedUris=SyncContract.PHONEBOOK.CONTENT_URI;
		
		long ts = System.currentTimeMillis();
		if ( last_notify == 0 ) {
			last_notify = ts;
		}

		// Each call cancels the pending notification. If more than a second has passed since the
		// previous call, it notifies at once; otherwise it reposts with a one-second delay. Calls
		// at 0, 400 and 800 ms therefore give a single notification near 1800 ms. A later call at
		// 3000 ms notifies immediately because 3000 > 800 + 1000.
		mNotifyHandler.removeCallbacks(mNotifyChange);
		if (ts > last_notify + 1000) {
			mNotifyChange.run();
		} else {
			mNotifyHandler.postDelayed(mNotifyChange, 1000);
		}
        	last_notify=ts;
	}

}
