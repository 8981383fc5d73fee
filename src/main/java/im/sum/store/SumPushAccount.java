/*
 * Holds one push account's login, session, node and node key, converts it to and from a database
 * row, and saves it through an injected PushDbHelper. The constructor pulls dbHelper from the
 * application's dependency graph, so every instance can be saved immediately, including those
 * built by fromCursor. getContentValues and fromCursor share the column names "login", "node" and
 * "node_key", which must stay in step with each other.
 */
package im.sum.store;

import android.content.ContentValues;
import android.database.Cursor;

import im.sum.notifications.service.pushboot.db.PushDbHelper;
import im.sum.utils.Log;

import javax.inject.Inject;

public class SumPushAccount {
    /**
     * Left package-private so the members injector in this package can assign it.
     */
    @Inject
    PushDbHelper dbHelper;
    private String session;
    private String login;
    private String currentNode;
    private String nodeKey;

    public SumPushAccount() {
        SUMApplication.app().di().inject(this);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    /**
     * The session is not written, so an account round-tripped through fromCursor comes back with a
     * null session.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("login", login);
        contentValues.put("node", currentNode);
        contentValues.put("node_key", nodeKey);
        return contentValues;
    }

    /**
     * Reads only the current cursor row; the caller positions the cursor and closes it.
     */
    public static SumPushAccount fromCursor(Cursor cursor) {
        SumPushAccount pushAccount = new SumPushAccount();
        pushAccount.setLogin(cursor.getString(cursor.getColumnIndex("login")));
        pushAccount.setCurrentNode(cursor.getString(cursor.getColumnIndex("node")));
        pushAccount.setNodeKey(cursor.getString(cursor.getColumnIndex("node_key")));
        return pushAccount;
    }

    /**
     * Hands persistence to the helper and only logs whether it reported success.
     */
    public void saveAccount() {
        boolean isSaved = dbHelper.refreshAccountData(this);
        Log.d("PushDbHelper", "saveAccount " + login + " " + isSaved);
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    @Override
    public String toString() {
        return "SumPushAccount{" +
                "dbHelper=" + dbHelper +
                ", login='" + login + '\'' +
                ", session='" + session + '\'' +
                ", currentNode='" + currentNode + '\'' +
                ", nodeKey='" + nodeKey + '\'' +
                '}';
    }
}
