/*
 * Base for the app's screens, deciding on each start whether to put the pin-code screen in front.
 * The decision uses static timing and state fields shared by all activities. onPause of the screen
 * being left records the time and whether the display went off, and onStart of the next screen
 * compares against it and then clears it. On resume it registers an app-cycle listener, refreshes
 * account controls and the running-app notification, and shows or hides a "no internet" banner. A
 * connectivity receiver, registered in onCreate and removed in onDestroy, keeps that banner
 * current. The permission result for request code 1011 either runs a registered callback or asks
 * again.
 */
package im.sum.chat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.connections.AccountConnections;
import im.sum.notifications.NotificationsController;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;
import im.sum.viewer.calls.PushCallActivity;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.dialogs.activity.ProfileNotificationDialog;
import im.sum.viewer.dialogs.activity.SetDeviceDialogActivity;
import im.sum.viewer.login.AutoLoginActivity;
import im.sum.viewer.login.LoginActivity;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.pincodes.PinCodeScreenActivity;

public abstract class BaseActivity extends Activity {

    /**
     * Once set, lets the next pin check pass without a pin; isPinRequire clears it on that check.
     */
    public static boolean IS_STILL_IN_APPLICATION;

    /**
     * Threshold in milliseconds between leaving one screen and starting the next, at or above
     * which the pin is asked for again.
     */
    public static long TIME_PINCODE_REQUEST = 4000;
    /**
     * Re-armed by the login screens so MainActivity can honour its "isPinEnabled" extra once per
     * login.
     */
    private static boolean IS_FIRST_START = true;
    /**
     * Set once the pin screen itself starts; while true every other start asks for the pin.
     */
    public static boolean IS_PINCODE_ACTIVITY_OPENED = false;

    /**
     * Static so the time recorded when one activity pauses is visible to the next activity that
     * starts.
     */
    private static long disappearActivityTime;
    private static long startActivityTime;
    private static boolean isScreenOff = false;
    private PowerManager mPowerManager;
    protected static final String TAG = BaseActivity.class.getCanonicalName();
    private OnPermissionTask onPermissionTask;
    private BroadcastReceiver brInternetConnection;

    private Handler h = new Handler();

    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Called after every start check, so a recorded pause is used at most once.
     */
    private void resetParams() {
        startActivityTime = 0;
        disappearActivityTime = 0;
        isScreenOff = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        createNetworkReceiver();
        Log.d("PinConfiguration", getClass().getSimpleName() + " onCreate ");

    }

    protected void createNetworkReceiver() {
        // Runs on each connectivity broadcast and re-evaluates the banner from the current network
        // state.
        brInternetConnection = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                mInternetCheck(InternetUtils.isInternetAvailable(BaseActivity.this));

            }
        };
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(brInternetConnection, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("PinConfiguration", getClass().getSimpleName() + " started ");
        startPinChecker();
    }

    /**
     * Call screens never trigger a pin. If a call payload is pending, it is cleared instead of
     * checking the pin, so arriving from a call skips the prompt once. resetParams runs in every
     * case, even for call screens.
     */
    private void startPinChecker() {
        if (!(BaseActivity.this instanceof AudioCallActivity) &&
                !(BaseActivity.this instanceof VideoCall) &&
                !(BaseActivity.this instanceof PushCallActivity)) {
            Log.d("PinConfiguration", "Payload state P2PController[" + SUMApplication.app().hasCallPayload() + "]");
            if (SUMApplication.app().hasCallPayload()) {
                Log.d("PinConfiguration", "Has Payload from P2PController()");
                if (getCurrentAccount() != null) {
                    if (getCurrentAccount().getP2PController() != null) {
                        getCurrentAccount().getP2PController().clearCallPayload();
                    }
                }
            } else {
                Log.d("PinConfiguration", "Check Pin Start");
                checkPin();
            }
        }
        resetParams();
    }

    /**
     * Cases are tried in order. A first start of MainActivity with the intent flag needs a pin, as
     * do a screen that went off and an already opened pin screen. A pending "still in application"
     * flag skips the pin once. Otherwise the elapsed time since the last pause decides.
     */
    private boolean isPinRequire() {
        boolean isRequired = true;
        if (this instanceof LoginActivity || this instanceof AutoLoginActivity) {
            IS_FIRST_START = true;
        }

        if (this instanceof MainActivity && getIntent().getBooleanExtra("isPinEnabled", false) && IS_FIRST_START) {
            // The extra is removed so a restart of the same intent does not ask again.
            getIntent().removeExtra("isPinEnabled");
            IS_FIRST_START = false;
            Log.d("pin_strated", "pin started from intent");
        } else if (isScreenOff) {
            Log.d("pin_strated", "pin started from screen on");
        } else if (IS_PINCODE_ACTIVITY_OPENED) {
            Log.d("pin_strated", "pin started pin opened");
        } else if (IS_STILL_IN_APPLICATION) {
            Log.d("ACTIVITY_START_TIME", "Is still in application:" + IS_STILL_IN_APPLICATION);
            IS_STILL_IN_APPLICATION = false;
            isRequired = false;
            Log.d("pin_strated", "IS_STILL_IN_APPLICATION false");
        } else {
            // With no recorded pause both times stay 0 after resetParams, so the elapsed time is 0
            // and no pin is asked.
            if (disappearActivityTime > 0) {
                startActivityTime = System.currentTimeMillis();
            }
            // For example, a pause at t and a start at t+5000 give 5000 ≥ 4000, which requires the
            // pin; a start at t+1500 does not.
            long ACTIVITY_START_TIME = startActivityTime - disappearActivityTime;
            Log.d("ACTIVITY_START_TIME", "[" + ACTIVITY_START_TIME + "]");
            Log.d("pin_strated", "ACTIVITY_START_TIME >= TIME_PINCODE_REQUEST");
            if (ACTIVITY_START_TIME >= TIME_PINCODE_REQUEST) {
                isRequired = true;
            } else {
                isRequired = false;
            }
        }
        return isRequired;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records which screen is in front and registers the application as a lifecycle listener;
        // onPause removes it again.
        SUMApplication.app().setCurrentActivity(BaseActivity.this.getClass());
        ApplicationCycle.get(BaseActivity.this).addListener(SUMApplication.app());
        SUMApplication.app().getAccountManager().controlsState(this);
        // Refreshes the banner on every resume, not only when connectivity changes.
        mInternetCheck(InternetUtils.isInternetAvailable(this));
        if (BaseActivity.this instanceof MainActivity
                || BaseActivity.this instanceof ChatMessagesActivity) {
            StaticData.showNotify = true;
            NotificationsController.getInstance().showNotifyAppRunning(SUMApplication.app().getAccountManager().getCurrentAccount().getConnectionStatus());
        } else if (BaseActivity.this instanceof LoginActivity) {
            NotificationsController.refreshNotificator(LoginActivity.class);
        } else if (BaseActivity.this instanceof AutoLoginActivity) {
            NotificationsController.refreshNotificator(AutoLoginActivity.class);
        } else if (BaseActivity.this instanceof MultiLoginScreenActivity) {
            NotificationsController.refreshNotificator(MultiLoginScreenActivity.class);
        } else if (BaseActivity.this instanceof SetDeviceDialogActivity) {
            NotificationsController.refreshNotificator(SetDeviceDialogActivity.class);
        }
    }

    private void checkPin() {
        // The extra is read and removed in one step, so it affects only the first check of this
        // intent.
        boolean isOneLogin = getIntent().getBooleanExtra("isUniqLogin", false);
        getIntent().removeExtra("isUniqLogin");
        if (isPinRequire()) {
            // The current account's pin setting wins. Otherwise the first account in the manager's
            // list with a pin enabled is used, and at most one pin screen is launched.
            if (getCurrentAccount() != null && getCurrentAccount().isAppPinCodeStatus()) {
                Log.d("PinConfiguration", "PinCode started:[case 1]");
                startActivity(PinCodeScreenActivity.getPinCodeActivity(this, getCurrentAccount().getAccountNumber(), isOneLogin));
                // When a pin screen is already open, the new one is shown without a transition
                // animation.
                if (IS_PINCODE_ACTIVITY_OPENED) {
                    overridePendingTransition(0, 0);
                }
            } else {
                for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
                    if (account.isAppPinCodeStatus()) {
                        Log.d("PinConfiguration", "PinCode started:[case 2]");
                        startActivity(PinCodeScreenActivity.getPinCodeActivity(this, account.getAccountNumber(), isOneLogin));
                        if (IS_PINCODE_ACTIVITY_OPENED) {
                            overridePendingTransition(0, 0);
                        }
                        break;
                    }
                }
            }
        } else {
            Log.d("PinConfiguration", "PinCode is not required");
        }
        // This is set after isPinRequire, so the pin screen's own start is judged with the earlier
        // value.
        if (BaseActivity.this instanceof PinCodeScreenActivity) {
            IS_PINCODE_ACTIVITY_OPENED = true;
        }
    }

    @Override
    protected void onPause() {
        ApplicationCycle.get(BaseActivity.this).removeListener(SUMApplication.app());
        // Read by the next activity's onStart to measure how long the app was away.
        disappearActivityTime = System.currentTimeMillis();

        if (mPowerManager != null) {
            // isInteractive exists from API 20; older devices fall back to isScreenOn. A pause
            // caused by the screen going off makes the next start ask for the pin.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOff = !mPowerManager.isInteractive();
            } else {
                isScreenOff = !mPowerManager.isScreenOn();
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.onPermissionTask = null;
        if (brInternetConnection != null) {
            // Balances the registration in createNetworkReceiver.
            unregisterReceiver(brInternetConnection);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts as back; every item is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    //    Return all current account connections - just for ease of access
    protected AccountConnections getConnections() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
    }

    //    Returns the current opponent from the opponents singleton
    protected Opponents.Opponent getCurrentOpponent() {
        return Opponents.getOpponent();
    }


    private void mInternetCheck(boolean internetAvailable) {

        Log.d(TAG, "Internet:" + internetAvailable);
        if (!(this instanceof ProfileNotificationDialog) && this != null) {
            mInternetStateAnimation(internetAvailable);
        }
    }

    public void mInternetStateAnimation(boolean internetAvailable) {
        // Only layouts that contain this view show the banner; others are left unchanged.
        View activityRootView = findViewById(R.id.root_layout_no_internet);
        if (activityRootView != null)
            if (!internetAvailable) {
                activityRootView.setVisibility(View.VISIBLE);
            } else {
                activityRootView.setVisibility(View.GONE);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request code also used by the retry below with READ_PHONE_STATE.
            case 1011:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (onPermissionTask != null) {
                        onPermissionTask.onComplete();
                    }
                } else {
                    // On denial a dialog explains the need, and its action requests the permission
                    // again, so the user is asked until they grant it.
                    OkDialog dialog = new OkDialog(this,
                            getString (R.string.read_phone_state),
                            getString (R.string.get_permission_to_read_state), new Runnable() {
                        @Override
                        public void run() {

                            PermissionHelper.getPermission(BaseActivity.this,
                                    Manifest.permission.READ_PHONE_STATE, 1011);
                        }
                    });
                    dialog.setExitOutScreen(false);
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    public void setOnPermissionTask(OnPermissionTask onPermissionTask) {
        this.onPermissionTask = onPermissionTask;
    }

    /**
     * Work to run once the requested permission is granted; the reference is dropped in onDestroy.
     */
    public interface OnPermissionTask {
        void onComplete();
    }


}
