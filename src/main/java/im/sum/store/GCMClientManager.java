/*
 * Obtains a push token for one sender id and caches it in private SharedPreferences alongside the
 * app's versionCode. registerIfNeeded first consults that cache; a usable entry goes straight to
 * onSuccess with isNewRegistration false, on the caller's thread. A missing or outdated entry
 * starts an AsyncTask that fetches a token from InstanceID off the main thread, stores it, and
 * then reports onSuccess with true or onFailure from onPostExecute on the main thread.
 */
package im.sum.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import im.sum.utils.Log;

/**
 * Gets the push registration id for the sender id. A stored id is reused while the app version
 * stays the same; otherwise a new one is requested in the background.
 */
public class GCMClientManager {
    public static final String TAG = GCMClientManager.class.getSimpleName();
    /**
     * Name of the private preference file that every static helper here reads and writes.
     */
    private static final String PREFERENCES = GCMClientManager.class.getSimpleName();
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    private final Context context;
    private final String senderId;

    public interface RegistrationCompletedHandler {
        void onSuccess(String registrationId, boolean isNewRegistration);

        void onFailure(String ex);
    }

    public GCMClientManager(Context context, String senderId) {
        // Keeps only the application context, so the AsyncTask holding it cannot keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.senderId = senderId;
    }

    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            registerInBackground(handler);
        } else {
            handler.onSuccess(regId, false);
        }
    }

    private void registerInBackground(final RegistrationCompletedHandler handler) {
        new AsyncTask<Void, Void, String>() {
            // Written on the background thread and read in onPostExecute; stays null when the
            // exception carried no message, so onFailure can receive null.
            private String error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String token = InstanceID.getInstance(context)
                            .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    // Stored before returning, so the next registerIfNeeded call under the same
                    // versionCode reuses this token instead of fetching again.
                    storeRegistrationId(context, token);
                    return token;
                } catch (Exception e) {
                    error = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId != null) {
                    handler.onSuccess(regId, true);
                } else {
                    Log.d(TAG, "registration failed: " + error);
                    handler.onFailure(error);
                }
            }
        }.execute();
    }

    public static void storeRegistrationId(Context context, String regId) {
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .apply();
    }

    /**
     * Empty when nothing is stored or the stored id belongs to another app version.
     */
    private static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String regId = prefs.getString(PROPERTY_REG_ID, "");
        // Integer.MIN_VALUE as the default means an entry without a version never matches; for
        // example, a token stored under version 12 returns empty once version 13 is installed,
        // forcing a new registration.
        if (regId.isEmpty() || prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return regId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unresolvable package counts as version 0, so a cached token then survives only if
            // it was also stored under 0.
            return 0;
        }
    }
}
