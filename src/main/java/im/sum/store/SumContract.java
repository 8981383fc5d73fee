/*
 * Static helpers that read the device contacts provider through the application's content
 * resolver. One returns an email address for a contact, one decodes a photo row into a Bitmap, and
 * two check whether the phone and email tables return any rows. Each method opens its own cursor,
 * and none keeps state between calls.
 */
package im.sum.store;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import im.sum.configuration.IOUtils;
import im.sum.utils.Log;

public class SumContract {
    private static final String TAG = SumContract.class.getSimpleName();

    public static String getEmail(long contactId) {
        String emailStr = null;
        try {
            // DATA1 holds the email address and is the only column read below.
            String projection[] = {Email.DATA1,Email.DATA2};
            Cursor email = SUMApplication.app().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, Photo.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)}, null);
            if (email.moveToFirst()) {
                // Trying to get the Contact email
                int contactEmailColumnIndex = email.getColumnIndex(Email.DATA1);
                // The loop walks every matching row and overwrites emailStr each time, so a
                // contact with several addresses yields the address in the last row; no rows leave
                // it null.
                while (!email.isAfterLast()) {
                    emailStr = email.getString(contactEmailColumnIndex);
                    email.moveToNext();
                }

            }
            email.close();
        } catch (Exception e) {
            // A failure during the query is logged, and the method returns whatever was read so
            // far, usually null.
            Log.e(TAG, "Error getting email", e);
        }
        return emailStr;
    }

    /**
     * Looks up a single Data row by its row id and decodes its PHOTO blob. Returns null when there
     * is no resolver, no row, a null blob, or bytes BitmapFactory cannot decode.
     */
    public static Bitmap getBitmap(String photoId) {
        Bitmap bm = null;
        if (SUMApplication.app().getContentResolver() == null)
            return bm;
        Cursor cursor = SUMApplication.app().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Photo.PHOTO}, Photo._ID + "=?",
                new String[]{photoId}, null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
            if (data != null) {
                bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

        }
        if (cursor != null)
            cursor.close();
        return bm;
    }

    public static boolean isAccessContacts() {
        Cursor phones = null;
        try {
            phones = SUMApplication.app().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            // True only when the Phone table query succeeds and yields at least one row; a null
            // cursor counts as no access.
            if (phones == null || phones.getCount() == 0) {
                IOUtils.safelyClose(phones);
                return false;
            }
            IOUtils.safelyClose(phones);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Runs the same check as isAccessContacts but against the Email table; any exception is
     * reported as false.
     */
    public static boolean isAccessMail(){
        Cursor mail = null;
        try {
            mail = SUMApplication.app().getContentResolver().query(CommonDataKinds.Email.CONTENT_URI,null,null,null,null);
            Log.d(TAG,"Mail count:["+mail.getCount()+"]");
            if(mail == null || mail.getCount()==0){
                IOUtils.safelyClose(mail);
                return false;
            }

            IOUtils.safelyClose(mail);
            return true;
        }catch (Exception exception){
            return false;
        }
    }

}
