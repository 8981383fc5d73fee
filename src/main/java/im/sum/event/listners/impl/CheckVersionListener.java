/*
 * On each event carrying a Context, asks the server for the minimum version and shows a warning
 * dialog when the running version is at or below it. It then reports the running version back,
 * unless the same version was reported less than a day ago. The last report is kept in
 * SharedPreferences and written only after the report succeeds. It also calls connect on the
 * balance schedule client when the local configuration is old. The async callbacks read the
 * context and preferences fields set in onEvent, so a later event changes what pending callbacks
 * use.
 */
package im.sum.event.listners.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.apihandler.AbstractInvoker;
import im.sum.configuration.LocalConfiguration;
import im.sum.data_types.api.devices.GetVersion;
import im.sum.data_types.api.devices.SetVersion;
import im.sum.data_types.api.devices.VersionResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.event.listners.EventListener;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class CheckVersionListener implements EventListener {
    private String TAG = CheckVersionListener.class.getSimpleName();
    private final SUMApplication application = SUMApplication.app();
    private Context context;
    private SharedPreferences sharedPreference;
    /**
     * There is one request object of each kind, reused for every event, and checkValues replaces
     * the GetVersion callback on each call.
     */
    private GetVersion checkRequest = new GetVersion();
    private SetVersion setVersion = new SetVersion();

    /**
     * The device ID and version are fixed when the listener is built, so every report sends these
     * same values.
     */
    public CheckVersionListener() {
        setVersion.setDeviceUID(application.getDeviceID());
        setVersion.setVersion(application.getVersion());
    }

    @Override
    public void onEvent(Optional<?> optional) {
        Log.d("CheckEvent", "onEvent " + TAG);
        Log.d(TAG, "optional: " + optional.orNull());
        if(optional.isPresent()){
            context = (Context) optional.get();
            // Mode 0 is private mode, and the file is named after this class.
            sharedPreference = context.getSharedPreferences(TAG, 0);
            if (sharedPreference.contains("SOGT_VERSION")) {
                checkValues();
            } else {
                checkValues();
            }

            LocalConfiguration localConfig = SUMApplication.app().getLocalConfiguration();
            Log.d("LastUpdate", "localConfig.isOld(): " + localConfig.isOld());
            if (localConfig.isOld() && SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getBalanceScheduleClient() != null) {
                    SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getBalanceScheduleClient().connect();
            }
        }
    }

    /**
     * Clears the file before writing, so only the version name and the current time remain. Commit
     * writes synchronously.
     */
    private void saveValues(){
        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.clear();
        edit.putString("SOGT_VERSION", StaticData.getVersionName());
        edit.putLong("DATA_WHEN", System.currentTimeMillis());
        edit.commit();
    }

    private void checkValues() {
        // isCritical is a field of this invoker so the value computed in onBackground is still
        // there when onSuccess reads it. A new invoker on each call keeps the results of different
        // checks apart.
        checkRequest.setCallBack(new AbstractInvoker<VersionResponse>() {
            private boolean isCritical;

            @Override
            public void onBackground(VersionResponse response) {
                String min = response.getMin();
                // Dot-separated parts are compared as numbers. Current "2.0" with min "2.1" is critical, and
                // an equal version is critical too.
                isCritical = min != null && compareVersions(StaticData.getVersionName(), min) <= 0;
                // Reports when nothing is stored yet or when checkLocal finds the stored report
                // stale. The contains test runs first, so checkLocal's precondition on the saved
                // version is not hit.
                if(!sharedPreference.contains("SOGT_VERSION") || !checkLocal() ) {
                    // saveValues runs only after the server accepts the report, so a failed report
                    // is sent again on the next event.
                    setVersion.setCallBack(new AbstractInvoker() {
                        @Override
                        public void onSuccess(AbstractJMessage response) {
                            saveValues();
                        }
                    });
                    setVersion.execute( application.getAccountManager().getCurrentAccount().getConnections().getAuthClient() );
                }
            }

            @Override
            public void onSuccess(VersionResponse response) {
                if (isCritical) {
                    createAlertDialog().show();
                }
            }

            @Override
            public void onError(VersionResponse response) {
                Log.d(TAG, "onError:"+response);
            }
        });
        // checkNotNull throws NullPointerException with the given message before execute is
        // reached.
        Preconditions.checkNotNull(application, "Application is NULL");
        Preconditions.checkNotNull(application.getAccountManager().getCurrentAccount(), "CurrentAccount is NULL");
        checkRequest.execute(application.getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Returns -1, 0 or 1. Missing parts count as 0, so "2.0" equals "2". "2.10" is greater than
     * "2.9" because parts compare as numbers, not text.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? versionPart(x[i]) : 0;
            int q = i < y.length ? versionPart(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        // Keeps only the leading digits: "3rc1" gives 3, and a part with no leading digit, such as
        // "beta", gives 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * True only when the saved version equals the running version and fewer than 86,400,000 ms
     * (one day) have passed. For example, a same-version report saved 23 hours ago returns true,
     * and one saved 25 hours ago returns false. A missing saved version fails the precondition
     * with IllegalArgumentException.
     */
    private boolean checkLocal() {
        String savedSoftVersion = sharedPreference.getString("SOGT_VERSION", null);
        long savedDate = sharedPreference.getLong("DATA_WHEN", Long.MIN_VALUE);

        Log.d(TAG, "(saved)SoftVersion:" + savedSoftVersion + " When:" + savedDate);

        Preconditions.checkArgument(StaticData.getVersionName() != null);
        Preconditions.checkArgument(savedSoftVersion != null);
        Preconditions.checkArgument(savedDate != Long.MAX_VALUE);

        long currentDate = System.currentTimeMillis();

        Log.d(TAG, "SoftVersion:" + application.getVersion() + " When:" + currentDate);
        Log.d(TAG, "compare:" + (savedSoftVersion.equals(application.getVersion()) && currentDate - savedDate < 86_400_000));

        Log.d(TAG, "currentDate - savedDate > DAY:" + (currentDate - savedDate < 86_400_000));

        return savedSoftVersion.equals(application.getVersion()) && currentDate - savedDate < 86_400_000;
    }

    /**
     * Linkify turns the web address in the text into a link, and LinkMovementMethod makes the
     * TextView respond to taps on it. The dialog uses the context field set in onEvent.
     */
    private AlertDialog createAlertDialog(){
        TextView mMessage = new TextView(context);
        SpannableString s = new SpannableString("Your softvare version(" + StaticData.getVersionName() + ") is critical!\n" + "https://play.google.com/store/apps/details?id=com.example.messenger");
        Linkify.addLinks(s, Linkify.WEB_URLS);
        mMessage.setText(s);
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Version WARNING!");
        builder.setView(mMessage);
        builder.setCancelable(true);
        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
