/*
 * Hands out a new SQLite-backed PathDAO on every call.
 */
package im.sum.store.db;

import android.content.Context;

public class PathDAOFactory {
    public static PathDAO create(Context context){
        return new PathSQLLiteDAO(context);
    }
}
