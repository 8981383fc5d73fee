/*
 * Shows a centered toast built from a custom layout that holds the message text, using the
 * application context. show creates a fresh long toast on each call, so repeated calls queue up.
 * showFast keeps the last short toast in a static field and cancels it first, so a new message
 * replaces the previous one at once.
 */
package im.sum.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.yalantis.ucrop.R;

import im.sum.store.SUMApplication;

public class SToast {

    /**
     * Holds the most recent toast from showFast only; show never touches it.
     */
    private static Toast mAppToast;

    public static void show(String message) {
        // Null or empty messages return before any view is inflated, so nothing appears.
        if (message==null || message.isEmpty()) return;
        Context context = SUMApplication.app();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_custom, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        if (context != null) {
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    public static void showFast(String message) {
        if (message==null || message.isEmpty()) return;
        Context context = SUMApplication.app();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_custom, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);
        if (mAppToast != null) {
            mAppToast.cancel();
        }
        if (context != null) {
            mAppToast = new Toast(context);
            mAppToast.setGravity(Gravity.CENTER, 0, 0);
            mAppToast.setDuration(Toast.LENGTH_SHORT);
            mAppToast.setView(layout);
            mAppToast.show();
        }
    }
}
