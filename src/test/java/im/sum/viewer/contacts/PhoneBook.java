package im.sum.viewer.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import im.sum.store.synchronization.PhonebookContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: the device's contacts provider, which Robolectric leaves out. It keeps phone
 * and e-mail rows (data/phones, data/emails, a row by id, phone_lookup by number) and tells the
 * contacts' observers of each insert, as Android's does.
 */
public class PhoneBook extends ContentProvider {

    private static final String[] COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID};
    private final List<ContentValues> phones = new ArrayList<>();
    private final List<ContentValues> emails = new ArrayList<>();

    /**
     * Puts the provider on the device. Android also creates the app's own providers on the main
     * thread at start; Robolectric does so at first use, which may be a loader's thread.
     */
    static void install() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhonebookContentProvider.class, "im.sum.store.synchronization");
    }

    /** A contact with a number, and an e-mail address when given; returns the number's row. */
    static Uri add(String name, String number, String email) {
        ContentValues phone = new ContentValues();
        phone.put(Phone.DISPLAY_NAME, name);
        phone.put(Phone.NUMBER, number);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, phone);
        if (email != null) {
            ContentValues mail = new ContentValues();
            mail.put(Email.CONTACT_ID, row.getLastPathSegment());
            mail.put(Phone.DISPLAY_NAME, name);
            mail.put(Email.ADDRESS, email);
            return RuntimeEnvironment.getApplication().getContentResolver().insert(Email.CONTENT_URI, mail);
        }
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> rows(Uri uri) {
        return uri.getPathSegments().contains("emails") ? emails : phones;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = rows(uri);
        ContentValues row = new ContentValues(values);
        long id = phones.size() + emails.size() + 1;
        row.put(Phone._ID, id);
        if (!row.containsKey(Phone.CONTACT_ID)) {
            row.put(Phone.CONTACT_ID, id);
        }
        rows.add(row);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return Uri.withAppendedPath(rows == emails ? Email.CONTENT_URI : Phone.CONTENT_URI, Long.toString(id));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        boolean lookup = path.get(0).equals("phone_lookup");
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (lookup || path.size() >= 2 && path.get(0).equals("data")) {
            for (ContentValues row : rows(uri)) {
                if (lookup ? last.equals(row.getAsString(Phone.NUMBER)) : path.size() == 2 || last.equals(row.getAsString(Phone._ID))) {
                    Object[] values = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(cursor.getColumnName(i));
                    }
                    cursor.addRow(values);
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
