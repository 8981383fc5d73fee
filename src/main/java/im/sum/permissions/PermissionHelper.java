/*
 * Requests one Android runtime permission for an activity, but only when it is not already
 * granted, and can report whether a permission is granted. Both public request overloads pass
 * through one private helper; the shorter overload supplies a fixed request code of 1001.
 */
package im.sum.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static void getPermissionWithRequestCode(Activity context, String permission, int requestCode) {
        // Nothing is requested when the permission is already granted, so the activity receives a
        // permission result only for a real request.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
            }
        }
    }

    public static boolean isPermissionGranted(Activity context, String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getPermission(Activity context, String permission) {
        // Callers of this overload must match 1001 when they handle the permission result.
        getPermissionWithRequestCode(context, permission, 1001);
    }

    public static void getPermission(Activity context, String permission, int requestCode) {
        getPermissionWithRequestCode(context, permission, requestCode);
    }
}
