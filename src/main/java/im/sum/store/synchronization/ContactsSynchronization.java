package im.sum.store.synchronization;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Keeps the local phone-book copy in step with the device contacts: every change of the device
 * contacts starts PhoneBookIntentService, which rebuilds the copy.
 */
public class ContactsSynchronization {
    public static final String TAG = ContactsSynchronization.class.getSimpleName();

    private final SUMApplication app;
    private ContentObserver contactsObserver;

    public ContactsSynchronization(SUMApplication app) {
        this.app = app;
    }

    /**
     * Creates the phone-book table if needed and starts watching the device contacts. Runs once.
     */
    public synchronized void configureDatabase() {
        new SyncDbHelper(app).getWritableDatabase().close();
        if (contactsObserver == null) {
            contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    synchronize();
                }
            };
            try {
                app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            } catch (SecurityException e) {
                Log.d(TAG, "contacts not observable: " + e);
            }
        }
    }

    /**
     * Starts the rebuild when the app may read the device contacts.
     */
    public void synchronize() {
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            app.startService(PhoneBookIntentService.getIntent(app));
        } else {
            Log.d(TAG, "no permission to read contacts");
        }
    }
}
