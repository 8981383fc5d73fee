/*
 * Runs the login screen: onCreate requests permissions, records how the screen was opened, stores
 * the version name and device id, inflates and binds the layout, picks the login or phone form
 * fragment, and then checks saved accounts to either allow manual login or open AutoLoginActivity.
 * onResume makes sure SUMService is running and connects the current account, on a short delay if
 * the service had to be started. The activity shares state through its static fields and through
 * StaticData and SUMApplication flags, which the autologin check and resume logic read and reset.
 * Click handlers switch between the two form fragments, toggle autologin, or start another screen.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Optional;

import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.chat.SUMService;
import im.sum.notifications.service.pushboot.db.PushDbHelper;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.PushCallArg;

import javax.inject.Inject;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Activity to auth user
 */
@SuppressLint("ClickableViewAccessibility")
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Static, so it survives activity recreation in the same process; onResume sets it true after
     * starting the service, and the next onResume then only reconnects the auth client if it is
     * disconnected.
     */
    public static boolean isOnResumeAlreadyRuns = false;
    /**
     * if you use this flag, you can switch between authentication by number or login
     */
    private static boolean isLoginByPhoneNumber = false;
    /**
     * These fields are null until ButterKnife.bind runs in onCreate and are nulled again by the
     * binder's unbind.
     */
    @BindView(R.id.btnSignIn)
    Button loginButton;
    @BindView(R.id.main_view)
    LinearLayout mainView;
    @BindView(R.id.switchAuthImageView)
    ImageView switchAuthImageView;
    @BindView(R.id.iv_informer)
    ImageView mIvInformer;
    @BindView(R.id.arrowDown)
    ImageView arrowDownIm;
    @BindView(R.id.cb_autologin)
    CheckBox mCbAutologin;
    @BindView(R.id.tv_autologin)
    TextView mTvAutologin;
    @BindView(R.id.btnSignUp)
    Button signUpBtn;
    @BindView(R.id.sv_main)
    ScrollView mScrollView;
    @BindView(R.id.ll_checker)
    LinearLayout mLlChecker;
    @BindView(R.id.ll_informer)
    LinearLayout mLlInformer;
    @BindView(R.id.fl_main)
    FrameLayout mFlMain;
    @BindView(R.id.tv_informer)
    TextView mTvInformer;
    @BindView(R.id.iv_login_progress)
    ImageView mIvLoginProgress;
    @BindView(R.id.pb_login_progress)
    ProgressBar mPbLoginProgress;
    @BindView(R.id.fl_multi)
    FrameLayout mFlMulti;
    @BindView(R.id.btnMulti)
    Button mBtnMulti;
    @Inject
    PushDbHelper pushDbHelper;
    private AutoLogin autologin;
    /**
     * Replaced by a new transaction each time the form is switched; a committed transaction is not
     * reused.
     */
    private FragmentTransaction fragmentTransaction;
    boolean isConnectionDialogShowed = false;

    /**
     * Key of the sound setting in the "application_settings" preferences, read with a default of
     * true.
     */
    private final String sounds = "sounds";

    /**
     * Logs only: writes the intent's extra keys and its "SOURCES" extra to help trace how the
     * screen was launched.
     */
    private void checkSources() {

        if (getIntent() != null && getIntent().getExtras() != null) {
            Log.d(TAG, "intetnts: " + getIntent().getExtras().keySet());
            Log.d(TAG, "intetnts: " + getIntent().getStringExtra("SOURCES"));

        } else {
            Log.d(TAG, "intetnts null: " + getIntent().getExtras());

        }
    }

    @Override
    public View getCurrentFocus() {
        return super.getCurrentFocus();
    }



    /**
     * Create Activity and Check saved accounts
     *
     * @param savedInstanceState - if Activity was restarted
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Request permissions
        PermissionHelper.getPermission(this, Manifest.permission.READ_PHONE_STATE, 1011);
        // The first request passes request code 1011; the others use PermissionHelper's overload
        // without a code.
        PermissionHelper.getPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionHelper.getPermission(this, Manifest.permission.READ_CONTACTS);
        PermissionHelper.getPermission(this, Manifest.permission.WRITE_CONTACTS);

        checkSources();

        // A push tap stores its flag; otherwise the options are reset to absent, which makes the
        // saved-account check further down run.
        if (getIntent().hasExtra("PUSH_CKLICK")) {
            Log.d("PushClick", "push click");
            SUMApplication.app().setPushClicked(getIntent().getBooleanExtra("PUSH_CKLICK", false));
        } else {
            Log.d("PushClick", "push not click " + SUMApplication.app().getOptions());
            SUMApplication.app().addOptions(Optional.absent());
        }
        // Shared AutoLogin instance, used by autologinCheck and multi to count saved accounts.
        autologin = AutoLogin.getInstance();

        // The version name is stored for other screens; lookup failure only prints the trace,
        // leaving StaticData's value unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            StaticData.setVersionName(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Device id is the platform's ANDROID_ID string read in getUID.
        SUMApplication.app().setDeviceID(getUID());

        {
            // Runs before setContentView and picks the transition from the "activity" extra.
            animationOnStart();
            setContentView(R.layout.activity_login);
            // Must come before any use of the @BindView fields below, which are null until this
            // call.
            ButterKnife.bind(this);
            // The extra is removed from the activity's intent after use, so later reads of that
            // same intent find it absent and fall back to the login form.
            if (!getIntent().getBooleanExtra("loadPhoneFragment", false)) {
                changeEditFormToAuthByLogin();
                Log.d("LoadFragment", "false");
            } else {
                changeEditFormToAuthByPhone();
                getIntent().removeExtra("loadPhoneFragment");
                Log.d("LoadFragment", "true");
            }
            Log.d("autologinTrouble", ": " + getIntent().getStringExtra("fromActivity"));
            checkMultiButton();

            // The listener is set before setChecked, so if the stored autologin value differs from
            // the box's current state the listener runs and recolors the label; CompoundButton
            // does not call it when the state stays the same.
            mCbAutologin.setOnCheckedChangeListener(autologinChangeListener);
            mCbAutologin.setChecked(SUMApplication.isAutoLoginEnabled());

            // Taps on empty areas of the screen hide the soft keyboard through onKeyBoardListener.
            mFlMain.setOnTouchListener(onKeyBoardListener);
            mLlInformer.setOnTouchListener(onKeyBoardListener);

            // Only changes the arrow image and returns false, so the button still gets its normal
            // click. The checks run in order: a DOWN at rawY 80 on a 120 px tall button first
            // selects the arrow and then resets it, because rawY 80 is less than 120; a MOVE
            // selects it again, since the last check wins.
            signUpBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int buttonHeight = v.getHeight();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        arrowDownIm.setImageResource(R.drawable.ic_arrowdown_selected);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getRawY() < buttonHeight) {
                        arrowDownIm.setImageResource(R.drawable.ic_arrowdown);
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        arrowDownIm.setImageResource(R.drawable.ic_arrowdown_selected);
                    }
                    return false;
                }
            });
        }
        // A launcher start on top of an existing task finishes this extra copy; the early return
        // also skips the autologin check and the crash and update registration.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w("finishLoginScreen", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The saved-account check runs when no receiver option is set, or when the option's
        // account is not saved in AutoLogin.
        if (!SUMApplication.app().getOptions().isPresent() || !autologin.isAccountSaved(SUMApplication.app().getOptions().get().toString())) {
            // Without READ_PHONE_STATE, autologinCheck is handed to setOnPermissionTask instead of
            // running now.
            if (!PermissionHelper.isPermissionGranted(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                setOnPermissionTask(new OnPermissionTask() {
                    @Override
                    public void onComplete() {
                        autologinCheck();
                    }
                });
            } else {
                autologinCheck();
            }
        }
        checkForCrashes();
        checkForUpdates();
    }


    private void checkForCrashes() {
        CrashManager.register(this);
    }

    private void checkForUpdates() {
        UpdateManager.register(this);
    }

    /**
     * Automatic connect to server in onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Intents delivered through onNewIntent are only stored there, so this is where they get
        // processed.
        handleIntent(getIntent());
        // While the login screen is in front, taskbar notifications and notify display are turned
        // off and sound follows the saved setting.
        StaticData.NOTIFICATION_IN_TASKBAR_ENABLE = false;
        SharedPreferences sharedPreferences = getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        boolean isSounds = sharedPreferences.getBoolean(sounds, true);
        StaticData.NOTIFICATION_AUDIO = isSounds;
        StaticData.showNotify = false;
        // Account slot 1 is looked up; when it is empty a blank Account becomes the current
        // account so the connect calls below have something to use.
        Account account = SUMApplication.app().getAccountManager().getAccount(1);
        if (account == null) {
            account = new Account();
            SUMApplication.app().getAccountManager().setCurrentAccount(account);
        }
        // Checks the running-services list, not any field, so a service left running from an
        // earlier launch also counts.
        if (isMyServiceRunning()) {
            if (!isOnResumeAlreadyRuns) {
                account.getConnections().connect(account);
                isOnResumeAlreadyRuns = false;
            } else {
                if (account != null) {
                    if (!account.getConnections().getAuthClient().isConnected()) {
                        account.getConnections().getAuthClient().reconnect();
                    }
                }
            }
        } else {
            // After starting the service, connect is posted 50 ms later on the main thread and
            // reads getCurrentAccount at that time rather than the local account.
            startService(new Intent(this, SUMService.class));
            isOnResumeAlreadyRuns = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCurrentAccount().getConnections().connect(getCurrentAccount());
                }
            }, 50);
            StaticData.isInTheRegisterNow = false;
        }
    }

    /**
     * Runs on every onResume while the intent carries a PushCallArg: it sets the call receiver as
     * the option and sends the broadcast again each time.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra(PushCallArg.ARGUMENT)) {
            PushCallArg pushCallArg = intent.getParcelableExtra(PushCallArg.ARGUMENT);
            SUMApplication.app().addOptions(Optional.of(pushCallArg.getReceiver()));
            Intent intentFromPush = new Intent("im.sum.chat.Login1.from.authclient");
            sendBroadcast(intentFromPush);
        }
    }


    /**
     * Matches SUMService by class name among all running services; the Integer.MAX_VALUE limit
     * means the list is not cut short.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SUMService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only replaces the intent; onResume, which follows, reads it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Empty body with no super call, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Transition animation depending on the calling activity
     */
    private void animationOnStart() {
        // Only "SigninActivity" and "MainActivity" pick a transition; any other value or a missing
        // extra keeps the default.
        String calledFromActivity = getIntent().getStringExtra("activity");
        if (calledFromActivity != null) {
            if (calledFromActivity.contentEquals("SigninActivity")) {
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
            } else if (calledFromActivity.contentEquals("MainActivity")) {
                overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
            }
        }
    }

    /**
     * Check the number of saved accounts and either block manual login, open the autologin screen
     * or reset the current account for manual login
     */
    private void autologinCheck() {
        Log.d("autologinTrouble", TAG);
        try {
            Log.d(TAG, "autologin check=" + autologin.getSavedAccounts());

            // Cases by saved-account count: 1 with isAutoLoginExit false disables manual login; 1
            // with it true opens AutoLoginActivity; 0 clears the current account's login and
            // session and enables login; above 1 opens the account picker once. Any other count
            // changes nothing.
            if (autologin.getSavedAccounts() == 1 && !StaticData.isAutoLoginExit) {
                Log.d(TAG, "saved accounts 1 false autologin");
                loginButton.setEnabled(false);
                mCbAutologin.setChecked(SUMApplication.isAutoLoginEnabled());
                mTvAutologin.setTextColor(getResources().getColor(R.color.button_bg_green));
            } else {
                if (autologin.getSavedAccounts() == 1 && StaticData.isAutoLoginExit) {
                    Log.d(TAG, "saved accounts 1 true autologin");
                    Intent intent = new Intent(getApplicationContext(), AutoLoginActivity.class);
                    startActivity(intent);
                } else {
                    if (autologin.getSavedAccounts() == 0) {
                        Log.d(TAG, "saved accounts 0");
                        SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(null);
                        SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(null);
                        loginButton.setEnabled(true);
                        mCbAutologin.setChecked(SUMApplication.isAutoLoginEnabled());
                        mTvAutologin.setTextColor(getResources().getColor(R.color.button_bg_green));
                    } else if (autologin.getSavedAccounts() > 1) {
                        if (StaticData.isShowAutologin) {
                            Log.d(TAG, "saved accounts >1");
                            Log.d("CHECKTEST", "Saved accounts > 1");
                            checkSources();
                            startActivity(AutoLoginActivity.newIntent(LoginActivity.this, LoginActivity.class, true));
                            // Cleared after the first launch, so later checks with several
                            // accounts stay on this screen until another part of the app sets the
                            // flag again.
                            StaticData.isShowAutologin = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the saved accounts falls back to allowing manual login.
            Log.d(TAG, "Autologin:" + e.getMessage());
            loginButton.setEnabled(true);
            mCbAutologin.setChecked(SUMApplication.isAutoLoginEnabled());
            mTvAutologin.setTextColor(Color.parseColor("#ffd1b8"));
        }
    }

    /**
     * Custom change listener for checkboxes
     */
    CompoundButton.OnCheckedChangeListener autologinChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == mCbAutologin.getId()) {
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.button_bg_green) : Color.parseColor("#b2b2b2"));
            }
            if (buttonView.getId() == mTvAutologin.getId()) {
                mCbAutologin.setChecked(!mCbAutologin.isChecked());
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.button_bg_green) : Color.parseColor("#b2b2b2"));
            }
            if (mCbAutologin.isChecked()) {
                SUMApplication.setIsAutoLoginEnabled(true);
            } else {
                SUMApplication.setIsAutoLoginEnabled(false);
            }
        }
    };

    /**
     * Edit auth to login and button text
     * <p>
     * Works only when isLoginByPhoneNumber == true
     *
     * @param v -view
     */
    public void onClickByLogin(View v) {
        // Does nothing when the login form is already shown; otherwise it resets the progress
        // indicator, button text and informer before swapping the fragment.
        if (isLoginByPhoneNumber) {
            mPbLoginProgress.setVisibility(View.GONE);
            mIvLoginProgress.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.continuation);
            mTvInformer.setTextColor(getResources().getColor(R.color.text_informer));
            mTvInformer.setText(R.string.enter_login);
            mIvInformer.setImageResource(R.drawable.ic_lock_text);
            changeEditFormToAuthByLogin();
        }
    }

    /**
     * Puts a new LoginAuthFragment into fl_auth_form; the flag changes at once, while commit only
     * schedules the swap for later.
     */
    private void changeEditFormToAuthByLogin() {
        fragmentTransaction = getFragmentManager().beginTransaction();
        LoginAuthFragment authByLoginEditForm = new LoginAuthFragment();
        fragmentTransaction.replace(R.id.fl_auth_form, authByLoginEditForm);
        switchAuthImageView.setBackgroundResource(R.drawable.rounded_outline_orange);
        isLoginByPhoneNumber = false;
        fragmentTransaction.commit();
    }

    /**
     * Edit auth to phone and button text
     * <p>
     * Works only when isLoginByPhoneNumber == false
     *
     * @param v - view
     */
    public void onClickByPhone(View v) {
        // Mirror of onClickByLogin: acts only when the login form is currently shown.
        if (!isLoginByPhoneNumber) {
            mPbLoginProgress.setVisibility(View.GONE);
            mIvLoginProgress.setVisibility(View.VISIBLE);
            loginButton.setText(getResources().getString(R.string.continuation));
            mTvInformer.setText(R.string.informer);
            mTvInformer.setTextColor(getResources().getColor(R.color.text_informer));
            mIvInformer.setImageResource(R.drawable.ic_info_round);
            changeEditFormToAuthByPhone();
        }
    }

    /**
     * Puts a PhoneAuthFragment into fl_auth_form and marks phone mode; onLogin ignores the sign-in
     * button while this flag is true.
     */
    private void changeEditFormToAuthByPhone() {
        fragmentTransaction = getFragmentManager().beginTransaction();
        PhoneAuthFragment authByPhoneEditForm = new PhoneAuthFragment();
        fragmentTransaction.replace(R.id.fl_auth_form, authByPhoneEditForm);
        switchAuthImageView.setBackgroundResource(R.drawable.rounded_outline_circle);
        isLoginByPhoneNumber = true;
        fragmentTransaction.commit();
    }

    /**
     * Button to go to SignUp Activity
     *
     * @param v -view
     */
    public void onClickSignin(View v) {
        // Clears the go-to-login flag, opens SignActivity on a cleared top of the stack, hides the
        // keyboard while the focused view still exists, then finishes this screen.
        StaticData.isGoToLogin = false;
        Intent intent = new Intent(this, SignActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        hideKeyboard(this);
        finish();
    }

    /**
     * Method for hide Keyboard
     *
     * @param activity - current activity
     */
    public static void hideKeyboard(Activity activity) {
        // Uses the input manager only when the focused view is an EditText attached to a window;
        // otherwise it sets the window's soft-input mode to always hidden.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();

        if (view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom(view.getClass())) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Set the entered login, lowercased, on the first account
     */
    void loginByLogin() {
        // Needs the login form fragment attached, since auth_login is looked up from the whole
        // activity. Input "UserName" is stored as "username" on account slot 1.
        loginButton.setText(getResources().getString(R.string.continuation));
        EditText loginEditText = (EditText) findViewById(R.id.auth_login);
        SUMApplication.app().getAccountManager().getAccount(1).setLogin(loginEditText.getText().toString().toLowerCase());
    }

    /**
     * Recurses through every descendant, so a whole layout such as mFlMulti is turned on or off in
     * one call.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    public String getUID() {
        // Reads the ANDROID_ID setting through the activity's content resolver; no caching, each
        // call reads it again.
        final String id = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * The multi-account button is active only with more than one saved account; with 0 or 1 the
     * frame is disabled and the inactive icon is shown.
     */
    private void checkMultiButton() {
        AutoLogin autologin = AutoLogin.getInstance();
        if (autologin != null && autologin.getSavedAccounts() > 1) {
            enableDisableView(mFlMulti, true);
            mBtnMulti.setBackgroundResource(R.drawable.ic_more24dp);
        } else {
            enableDisableView(mFlMulti, false);
            mBtnMulti.setBackgroundResource(R.drawable.ic_more24dp_inactive);
        }
    }

    @OnClick(R.id.btnSignIn)
    public void onLogin(View v) {
        // In phone mode a sign-in tap does nothing here.
        if (!isLoginByPhoneNumber) {
            loginByLogin();
        }
    }

    /**
     * Writes the local configuration, while autologinChangeListener updates SUMApplication's flag;
     * a tap that changes the box goes through both.
     */
    @OnClick({R.id.ll_checker, R.id.cb_autologin, R.id.tv_autologin})
    public void onAutoLogin(View v) {
        // Flips the checkbox (a tap on the checkbox has already flipped it) and persists the new
        // value to the local configuration at once.
        if (v.getId() != R.id.cb_autologin) mCbAutologin.setChecked(!mCbAutologin.isChecked());
        SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(mCbAutologin.isChecked());
        Log.d("LastUpdate", "LoginActivity");
        SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
    }

    /**
     * Opens the account picker like autologinCheck does for more than one account, but without the
     * isShowAutologin gate, so it works on every tap.
     */
    @OnClick(R.id.btnMulti)
    public void multi(View view) {
        try {
            if (autologin.getSavedAccounts() > 1) {
                checkSources();
                startActivity(AutoLoginActivity.newIntent(LoginActivity.this, LoginActivity.class, true));
            } else {
                Toast.makeText(getApplicationContext(), "You have no account to avtologin", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.d("Multi", e.getMessage());
        }
    }

    /**
     * Hides the keyboard only when the configuration reports a keyboard as not hidden; returns
     * false so the touch still reaches the view.
     */
    View.OnTouchListener onKeyBoardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("onTouch", "onTouch:" + v.getId() + "x:" + event.getX() + "y:" + event.getY());
            if (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
                Log.d(TAG, "REG IS CLCKED");
                hideKeyboard(LoginActivity.this);
            }
            return false;
        }
    };
}
