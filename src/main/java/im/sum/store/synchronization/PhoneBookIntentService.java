/*
 * Reconciles the local phonebook table with contacts loaded through ContactsItem.loadMapFromDb,
 * matching rows by user name. Local rows whose user name was also loaded are updated with the
 * loaded values, and rows with no match are deleted. Loaded items left unmatched are inserted. All
 * operations go into one list that is applied in a single applyBatch call. The static isRunning
 * flag is raised in onStartCommand and lowered in onDestroy.
 */
package im.sum.store.synchronization;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;

import im.sum.configuration.IOUtils;
import im.sum.data_types.ContactsItem;
import im.sum.store.R;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhoneBookIntentService extends IntentService {

	
	public static boolean isRunning=false;
	public static final String TAG=PhoneBookIntentService.class.getSimpleName();
	private HashMap<String, String> codeMap;


	public static Intent getIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context,PhoneBookIntentService.class);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isRunning)
			isRunning = true;
		return super.onStartCommand(intent, flags, startId);
	}

	public PhoneBookIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		// Built once per service instance from the codes_array resource. Each entry is read as
		// "code,name", and only the first two comma-separated parts are used, trimmed.
		if (codeMap == null) {
			String[] codesArray = SUMApplication.app().getResources()
					.getStringArray(R.array.codes_array);
			codeMap = new HashMap<String, String>(codesArray.length);
			for (String s : codesArray) {
				String[] splitted = s.split(",");
				String code = splitted[0].trim();
				String name = splitted[1].trim();
				codeMap.put(code, name);
			}
		}
		Map<String, ContactsItem> remoteItems = ContactsItem.loadMapFromDb(getContentResolver(), codeMap);
		Cursor cursor = getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null, null, null, PhonebookContentProvider.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						ContactsItem item = ContactsItem.fromLocalCursor(cursor);
						// Example: local rows a and b with loaded items b and c give delete a,
						// update b and insert c. Because the matched entry is removed from the
						// map, a second local row with the same user name finds no match and is
						// deleted.
						if (remoteItems.containsKey(item.getUserName())) {
							ContactsItem updateItem = remoteItems.get(item.getUserName());
							// Reusing the local row id keeps the update pointed at the existing
							// row.
							updateItem.setId(item.getId());
							batch.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, updateItem.getId()))
									.withValues(updateItem.getContentValues())
									.build()
							);
							remoteItems.remove(updateItem.getUserName());
						} else {
							batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, item.getId()))
									.build()
							);
						}

					} while (cursor.moveToNext());

				}
			} finally {
				IOUtils.safelyClose(cursor);
			}
		}
		IOUtils.safelyClose(cursor);

		if (!remoteItems.isEmpty()) {
			for (ContactsItem out : remoteItems.values()) {
				ContentValues contentValues = out.getContentValues();
				// The id is dropped so the provider assigns a new row id instead of taking one
				// from the loaded item.
				contentValues.remove(BaseColumns._ID);
				batch.add(ContentProviderOperation.newInsert(SyncContract.PHONEBOOK.CONTENT_URI)
						.withValues(contentValues)
						.build()
				);
			}
		}

		// Failures are logged and the service then finishes.
		if(!batch.isEmpty()) {
			try {
				getContentResolver().applyBatch("im.sum.store.synchronization", batch);
				Log.d(TAG, "Successfully completed");
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "Error:", e);
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				Log.e(TAG, "Error:", e);
			}
		}

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isRunning)
			isRunning=false;
	}

}
