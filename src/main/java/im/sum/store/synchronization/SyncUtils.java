/*
 * Reads the device phone book into JSON batches for synchronization, checks whether the local
 * phonebook table is empty, and looks up a contact's display name by phone number.
 * getPhoneBookList walks every phone row through the Contacts provider and groups valid numbers
 * into SynchronizedData chunks of about 50 entries. isTableEmpty reaches the app's own phonebook
 * provider in-process to count its rows directly through SQLite.
 */
package im.sum.store.synchronization;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import im.sum.configuration.IOUtils;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SyncUtils {

    private static String TAG = SyncUtils.class.getSimpleName();

    /**
     * Returns the chunks in the order the rows were read; an exception on any row, such as a null
     * name or number, ends the scan and returns only the chunks finished so far.
     */
    public static List<SynchronizedData> getPhoneBookList() {

        final List<SynchronizedData> data = new ArrayList<SynchronizedData>();
        SynchronizedData synchronizedData = new SynchronizedData();
        //запрос на получение курсора
        Cursor phones;

        final ContentResolver cr = SUMApplication.app().getApplicationContext().getContentResolver();
        {
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        }

        try {
            int columnContactId = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            while (phones.moveToNext()) {
                //получим имя контакта и номер телефона
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phones.getInt(columnContactId);
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                ContactsItem contactsItem = new ContactsItem();

                // Newlines in names are flattened to spaces, and spaces are stripped from numbers
                // before validation. The stripped number is also the chunk key, so a second row
                // with the same number replaces the first in that chunk.
                contactsItem.setTitle(name.replace("\n", " "));
                contactsItem.setDesc(number.replace(" ", ""));

                if (StringUtils.isPhoneNumberValid(contactsItem.getDesc())) {
                    // The final row closes whatever chunk is open, so that chunk can reach 51
                    // entries if it was already full.
                    if (phones.isLast()) {
                        synchronizedData.put(contactsItem.getDesc(), contactsItem.getJSONObject());
                        data.add(synchronizedData);
                    } else if (synchronizedData.getSize() < 50) {
                        synchronizedData.put(contactsItem.getDesc(), contactsItem.getJSONObject());
                    } else if (synchronizedData.getSize() == 50) {
                        data.add(synchronizedData);
                        synchronizedData = new SynchronizedData();
                        // the current contact starts the next chunk
                        synchronizedData.put(contactsItem.getDesc(), contactsItem.getJSONObject());
                    }
                } else if (phones.isLast() && synchronizedData.getSize() > 0) {
                    data.add(synchronizedData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "PhoneBook contact error:", e);
        } finally {
            IOUtils.safelyClose(phones);
        }
        return data;
    }

    public static boolean isTableEmpty() {
        String QUERY = "SELECT count(*) FROM phonebook";
        ContentProviderClient client = SUMApplication.app().getContentResolver()
                .acquireContentProviderClient("im.sum.store.synchronization");

        // The cast only works when the provider runs in this process, because
        // getLocalContentProvider returns null for a remote provider.
        PhonebookContentProvider contentProvider = (PhonebookContentProvider) client.getLocalContentProvider();
        SQLiteDatabase db = contentProvider.getDatabase();

        Cursor c = db.rawQuery(QUERY, null);
        c.moveToFirst();
        int count = c.getInt(0);
        Log.d(TAG, "Cursor Size:[" + count + "]");
        IOUtils.safelyClose(c);
        // The client is released after the cursor is closed, so the provider stays held while the
        // database is read.
        client.release();
        return count == 0;
    }

    /**
     * Uses the PhoneLookup filter, which matches numbers in any stored format. It returns the
     * first match's display name, or null when nothing matches or the cursor is null.
     */
    public static String getContactDisplayNameByNumber(String number) {
        String name = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        ContentResolver resolver = SUMApplication.app().getContentResolver();
        Cursor contactLookup = resolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } finally {
            IOUtils.safelyClose(contactLookup);
        }
        return name;
    }

}
