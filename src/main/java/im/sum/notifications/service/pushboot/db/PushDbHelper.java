/*
 * Stores one row per push account (login, node, node key) in a SQLite table and reads the rows
 * back for the push service. refreshAccountData updates the row for a login or inserts a new one,
 * deleteUnUsedAccounts removes rows whose login AutoLogin no longer holds, and loadAccountsList
 * turns every row into a SumPushAccount. The database file and its table share the name in
 * DB_NAME.
 */
package im.sum.notifications.service.pushboot.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import im.sum.chat.AutoLogin;
import im.sum.configuration.IOUtils;
import im.sum.store.SumPushAccount;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class PushDbHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "DataInfo";
    private static int DB_VERSION = 1;
    private String TAG = PushDbHelper.class.getSimpleName();

    public PushDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "--- onCreate database ---");
        // id is an autoincrement key and login is not declared unique, so one row per login
        // depends on refreshAccountData checking isExists before inserting.
        db.execSQL("create table " + DB_NAME + " ("
                + "id integer primary key autoincrement,"
                + "login text,"
                + "node text,"
                + "node_key text" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Updating account data - node
     *
     * @return true if saved successfully
     */
    public boolean refreshAccountData(SumPushAccount pushAccount) {
        boolean operationResult = true;

        SQLiteDatabase database = getWritableDatabase();

        // An existing login has its matching rows rewritten; the update count is only logged, so
        // this branch always returns true.
        if (isExists(pushAccount.getLogin())) {
            int updResult = database.update(DB_NAME, pushAccount.getContentValues(), "login=?", new String[]{pushAccount.getLogin()});
            Log.d(TAG, "refreshAccountData update " + updResult);
        } else {
            Log.d(TAG, "refreshAccountData insert ");
            // SQLite reports a failed insert as -1, which is the only case that makes the method
            // return false.
            if (database.insert(DB_NAME, null, pushAccount.getContentValues()) == -1) {
                operationResult = false;
            }
        }
        return operationResult;
    }

    public boolean deleteUnUsedAccounts(List<SumPushAccount> savedAccounts) {
        boolean isAccountDeleted;
        ListIterator<SumPushAccount> iterator = savedAccounts.listIterator();
        List<String> allAccountIDsList = new ArrayList<>();
        while (iterator.hasNext()) {
            SumPushAccount sumPushAccount = iterator.next();
            // Only logins no longer saved in AutoLogin are collected for deletion.
            if (!AutoLogin.getInstance().isAccountSaved(sumPushAccount.getLogin())) {
                allAccountIDsList.add(sumPushAccount.getLogin());
            }
        }

        // Turns the Object array from toArray into the String array deletePushAccounts expects; an
        // empty list gives an empty array.
        String[] accountsToDelete = Arrays.copyOf(allAccountIDsList.toArray(), allAccountIDsList.size(), String[].class);
        // True only if at least one row was removed, so a call with nothing to remove returns
        // false.
        isAccountDeleted = deletePushAccounts(accountsToDelete);
        Log.d(TAG, "Deleted saved accounts: " + isAccountDeleted);

        return isAccountDeleted;
    }

    /**
     * Deleting the given accounts
     *
     * @param accountIDs array of account logins to delete
     * @return result of deleting  true if success otherwise false
     */
    private boolean deletePushAccounts(String[] accountIDs) {
        boolean operationResult = false;

        if (accountIDs != null) {
            String whereClause = "login=?";
            for (String login : accountIDs) {
                // Each login is deleted separately, and the result becomes true once any delete
                // removes a row; for logins a and b where only b has a row, the result is true.
                if (getWritableDatabase().delete(DB_NAME, whereClause, new String[]{login}) != 0) {
                    operationResult = true;
                }
            }
        }
        return operationResult;
    }

    /**
     * Check if account is already exists in DB
     *
     * @param login account login
     * @return true if account is stored in the db, false otherwise
     */
    private boolean isExists(String login) {
        final String[] columns = {"login"};
        final String selection = "login =?";
        final String[] selectionArgs = {login};
        // One row is enough, since only whether any row matches is needed.
        final String limit = "1";

        Cursor cursor = getWritableDatabase().query(DB_NAME, columns, selection, selectionArgs, null, null, null, limit);
        boolean exists = (cursor.getCount() > 0);
        // The cursor is closed here because only the count was read from it.
        IOUtils.safelyClose(cursor);
        Log.d(TAG, "isExists " + exists);

        return exists;
    }

    public List<SumPushAccount> loadAccountsList() {
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM " + DB_NAME;
            cursor = getWritableDatabase().rawQuery(selectQuery, null);
            List<SumPushAccount> allAccounts = new ArrayList<>();

            // moveToFirst returns false for an empty table, which falls through to the empty list.
            if (cursor != null && cursor.moveToFirst()) {//check if cursor is not empty
                do {
                    allAccounts.add(SumPushAccount.fromCursor(cursor));
                } while (cursor.moveToNext());
                Log.d(TAG, "loadAccountsList " + allAccounts.size());
                // Returning inside try still runs the finally block, which closes the cursor after
                // all rows are read.
                return allAccounts;
            } else {
                Log.d(TAG, "cursor null");
            }
        } catch (Exception e) {
            // Any failure while reading is logged and yields the empty list, so callers get a list
            // rather than null.
            Log.e(TAG, "Error in parsing cursor", e);
        } finally {
            Log.d(TAG, "loadAccountsList finally");
            IOUtils.safelyClose(cursor);
        }
        // Reached for an empty table or after an error; Collections.emptyList cannot be modified
        // by the caller.
        return Collections.emptyList();
    }

}
