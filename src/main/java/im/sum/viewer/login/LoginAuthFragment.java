/*
 * Drives the login-and-password sign-in screen. It checks the login locally, asks the server
 * whether that login exists, authenticates with the password, fetches the account's security
 * options and opens MainActivity. A second path signs in without a password: it sends a saved
 * session, encrypted with the server's public key, either at once or, if that key is not yet
 * known, when a "penadingAltLogin" local broadcast arrives. The listeners and network callbacks
 * share the flags isLoginExist and isSessionValid, which decide whether a login must be rechecked,
 * whether a successful login may go on, and how the sign-in button looks. Several views are looked
 * up in the host activity rather than in the inflated layout, and server error comments are mapped
 * to specific on-screen messages, including a countdown that locks the form during a ban.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.Timer;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.DebugDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class LoginAuthFragment extends Fragment {
    /**
     * Filled by the di().inject call in onCreateView. After a successful alternative login it is
     * told to disconnect the background connection for that login before the account takes over
     * its clients.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;

    /**
     * True once the server has confirmed the typed login exists, or after a full successful
     * sign-in. Any edit of the login field clears it, so a changed login must be checked again.
     * mSuccessLoginning requires it before a password login may continue.
     */
    private boolean isLoginExist;
    /**
     * Set true on full success and false on a wrong password. Together with isLoginExist it
     * chooses the sign-in button's look in invalidateCheckButton.
     */
    private boolean isSessionValid;
    private Button btnLogin;
    private EditText mEtLogin;
    private EditText mEtPassword;
    private ImageView mIvLoginChecker;
    private ImageView mIvPasswordChecker;
    private TextView mTvLoginInform;
    private ImageView mIvInformer;
    private CountDownTimer downTimer;
    private CircularProgressView mPbLogin;
    private CircularProgressView mPbPassword;
    private ProgressBar mPbLoginBtn;
    private ScrollView mScroll;
    private ImageView mIvLoginBtn;
    /**
     * Login and saved session held back while the server public key is missing. brAltLogin reads
     * them when the broadcast arrives, and both alternative-login callbacks reset them to null.
     */
    private Pair<String, String> pendingAltParams;
    private BroadcastReceiver brAltLogin;
    /**
     * Measures how long password login and the security request take. It is used only for log
     * output.
     */
    final Timer timer = new Timer();
    View.OnTouchListener onScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch, so the scroll view scrolls only while the
            // fragment is added and the device is in landscape (orientation 2 is
            // Configuration.ORIENTATION_LANDSCAPE).
            return !LoginAuthFragment.this.isAdded()
                    || LoginAuthFragment.this.getResources().getConfiguration().orientation != 2;
        }
    };
    private String TAG = LoginAuthFragment.class.getCanonicalName();
    private SUMApplication app = SUMApplication.app();
    TextView.OnEditorActionListener loginActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Action 5 is EditorInfo.IME_ACTION_NEXT: leaving the login field starts its local and
            // server check. Returning false lets the keyboard's default focus move still happen.
            if (actionId == 5) {
                LoginAuthFragment.this.loginCheckField();
            }
            return false;
        }
    };

    View.OnClickListener loginOnClickListenr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginAuthFragment.this.verifyAuthFields();
        }
    };
    TextWatcher loginWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit makes an earlier server confirmation stale, so the check icon is hidden and
            // the login is treated as unconfirmed again.
            LoginAuthFragment.this.mIvLoginChecker.setVisibility(View.GONE);
            LoginAuthFragment.this.isLoginExist = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    View.OnFocusChangeListener passwordListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the password is allowed only for a confirmed login. In every other case
            // focus is sent back to the login field, and either the error is shown or a server
            // check is started.
            if (hasFocus) {
                // A visible login spinner means a server check is still in flight, so the password
                // must wait for its answer.
                if (LoginAuthFragment.this.mPbLogin.getVisibility() == View.VISIBLE) {
                    LoginAuthFragment.this.mEtLogin.requestFocus();
                } else {
                    String command = LoginAuthFragment.this.mEtLogin.getText().toString();
                    // The check uses the lowercased login, but the raw text goes to the error
                    // handler so the special debug text is compared as typed.
                    if (!LoginAuthFragment.this.isLoginCorrect(command.toLowerCase())) {
                        LoginAuthFragment.this.mEtLogin.requestFocus();
                        LoginAuthFragment.this.mLoadIncorrectLoginLess(command);
                    } else if (!LoginAuthFragment.this.isLoginExist) {
                        LoginAuthFragment.this.mEtLogin.requestFocus();
                        LoginAuthFragment.this.sendLoginChecker();
                    } else {
                        Log.d("LoginAuthByLogin", "password focused");
                        // Looked up through the activity, which also finds views inside this
                        // fragment once it is attached. The null check covers the case where no
                        // such view is found.
                        ImageView mIvinvalidPassStatus = (ImageView) LoginAuthFragment.this.getActivity().findViewById(R.id.auth_password_checker);
                        if (mIvinvalidPassStatus != null) {
                            mIvinvalidPassStatus.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                Log.d("LoginAuthByLogin", "password is not focused");
            }
        }
    };
    View.OnClickListener passwordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginAuthFragment.this.loginCheckField();
        }
    };
    TextView.OnEditorActionListener passwordEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Action 6 is EditorInfo.IME_ACTION_DONE. Only the password length is checked here,
            // not whether the login was confirmed. Returning true consumes every editor action on
            // this field.
            if (actionId == 6) {
                if (LoginAuthFragment.correctPasswordSyntax(LoginAuthFragment.this.mEtPassword.getText().toString())) {
                    LoginAuthFragment.this.sendAuthByLoginToServer();
                } else {
                    LoginAuthFragment.this.mLoadIncorrectPasswordInform();
                }
            }
            return true;
        }
    };

    private EncryptHelper ecryptor = new EncryptHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends a pending alt login once the server public key has arrived
        brAltLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AltLoginBroadcastReceiver", "received");
                // With no pending parameters the broadcast is ignored. If the key is still absent
                // the parameters stay pending for a later broadcast.
                if (pendingAltParams != null) {
                    Log.d("AltLoginBroadcastReceiver", "pendingAltParams != null");
                    Optional<String> sessionKey =
                            SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
                    if (sessionKey.isPresent()) {
                        Log.d("AltLoginBroadcastReceiver", "createAltLoginRequest");
                        createAltLoginRequest(pendingAltParams.first, pendingAltParams.second, sessionKey.get());
                    }
                }
            }
        };
        // Registered with the activity's LocalBroadcastManager and unregistered in onDestroy, so
        // the receiver lives for the whole fragment lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brAltLogin,
                new IntentFilter("penadingAltLogin"));
    }

    /**
     * Accepts any 4 to 32 characters other than line terminators. For example "abc" fails and
     * "abcd" passes. The pattern is compiled on every call.
     */
    public static boolean correctPasswordSyntax(String text) {
        Pattern p = Pattern.compile("^.{4,32}$");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Injection has to run before any callback uses bootConnectionsHandler.
        SUMApplication.app().di().inject(LoginAuthFragment.this);

        View v = null;
        Configuration config = getResources().getConfiguration();
        // A screen shorter than 515 dp, for example 480 dp, gets the compact landscape layout.
        // Both layouts must provide the same view ids used below.
        if (config.screenHeightDp < 515) {
            v = inflater.inflate(R.layout.fragment_auth_login_v2_land, null);
        } else {
            v = inflater.inflate(R.layout.fragment_auth_login_v2, null);
        }

        // These views belong to the host activity, not to the inflated layout, so the activity's
        // content must already contain them or later calls on them fail.
        mScroll = (ScrollView) getActivity().findViewById(R.id.sv_main);
        mEtLogin = (EditText) v.findViewById(R.id.auth_login);
        mIvLoginChecker = (ImageView) v.findViewById(R.id.auth_login_checker);
        mIvPasswordChecker = (ImageView) v.findViewById(R.id.auth_password_checker);
        mEtPassword = (EditText) v.findViewById(R.id.auth_password);
        mTvLoginInform = (TextView) getActivity().findViewById(R.id.tv_informer);
        mIvInformer = (ImageView) getActivity().findViewById(R.id.iv_informer);
        mPbLogin = (CircularProgressView) v.findViewById(R.id.auth_login_progress_bar);
        mPbPassword = (CircularProgressView) v.findViewById(R.id.auth_password_progress_bar);
        btnLogin = (Button) getActivity().findViewById(R.id.btnSignIn);
        mPbLoginBtn = (ProgressBar) getActivity().findViewById(R.id.pb_login_progress);
        mIvLoginBtn = (ImageView) getActivity().findViewById(R.id.iv_login_progress);

        mEtLogin.setOnEditorActionListener(loginActionListener);
        // This watcher is added before loginWatcher, so a login edit first clears the password
        // field and then marks the login unconfirmed.
        mEtLogin.addTextChangedListener(new CustomTextWatcher(mEtLogin));
        mEtLogin.addTextChangedListener(loginWatcher);
        btnLogin.setOnClickListener(loginOnClickListenr);
        mEtPassword.setOnClickListener(passwordOnClickListener);
        mEtPassword.setOnFocusChangeListener(passwordListener);
        mEtPassword.setOnEditorActionListener(passwordEditListener);
        mEtPassword.addTextChangedListener(new CustomTextWatcher(mEtPassword));
        mScroll.setOnTouchListener(onScrollTouchListener);


        // Runs on every layout pass of the fragment view. The activity check guards the
        // configuration lookup when the fragment has no activity.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (getActivity() != null) {
                    if (getActivity().getResources().getConfiguration().keyboardHidden
                            == Configuration.KEYBOARDHIDDEN_NO) {
                        Log.d(TAG, "REG IS CLCKED");
                        focusOnView();
                    }
                }
            }
        });

        // Auto-login starts only once READ_PHONE_STATE is granted. Otherwise it is deferred to the
        // host activity's permission callback, so nothing happens if that callback never fires.
        if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            checkAutoLogin();
        } else {
            ((BaseActivity) getActivity()).setOnPermissionTask(new BaseActivity.OnPermissionTask() {
                @Override
                public void onComplete() {
                    checkAutoLogin();
                }
            });
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ban countdown so its ticks do not touch views after the fragment is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brAltLogin);
        if (downTimer != null) {
            downTimer.cancel();
        }
    }

    private final void focusOnView() {
        if (mScroll != null) {
        }
    }

    /**
     * Chooses between two automatic sign-ins. The first uses a push-click login stored in the
     * application options that has a saved session. The second uses the only saved account when
     * exactly one exists and the auto-login exit flag is not set.
     */
    private void checkAutoLogin() {
        Log.d("checkAutoLogin", "checkAutoLogin");
        AutoLogin autologin = AutoLogin.getInstance();
        int size = autologin.getSavedAccounts();
        Optional options = app.getOptions();
        // The options value is used as the login string. All three conditions must hold, so a push
        // click for an account without a saved session falls through to the single-account case.
        if (options.isPresent() && autologin.isAccountSaved(options.get().toString()) && app.isPushClicked()) {
            String login = options.get().toString();
            String session = autologin.getSession(login);
            setAuthFieldForm(login);
            altLoginProccess(login, session);
            // Clears the stored options so the same push click does not trigger a second automatic
            // login.
            app.addOptions(Optional.<Bundle>absent());
        } else {
            // With zero or two or more saved accounts nothing is started, and the user signs in by
            // hand.
            if ((size == 1) && !StaticData.isAutoLoginExit) {
                ContactsItem firstAccount = autologin.getFirstAccount();
                if (firstAccount != null) {
                    startAutoLoginProcess(firstAccount);
                }
            }
        }
    }

    private void startAutoLoginProcess(ContactsItem firstAccount) {
        // Locks both fields and switches the button to its progress look before the request, so
        // the user cannot edit while the saved session is being tried.
        disableEditFields();
        mShowAutoLoginProcess();
        setAuthFieldForm(firstAccount.getLogin());
        altLoginProccess(firstAccount.getLogin(), firstAccount.getSession());
    }

    /**
     * The login must be set first: its text watcher empties the password field, and the masked
     * placeholder written second would otherwise be wiped.
     */
    private void setAuthFieldForm(String login) {
        mEtLogin.setText(login);
        mEtPassword.setText("********");
    }

    /**
     * Sends the saved session at once when the server key is known. Otherwise it parks login and
     * session in pendingAltParams until brAltLogin receives the broadcast.
     */
    private void altLoginProccess(String login, String session) {
        Log.d("checkAutoLogin", "altLoginProcess " + login);
        Optional<String> sessionKey =
                SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (sessionKey.isPresent()) {
            Log.d("AltLoginBroadcastReceiver", "fragment key present");
            createAltLoginRequest(login, session, sessionKey.get());
        } else {
            Log.d("AltLoginBroadcastReceiver", "fragment key not present");
            pendingAltParams = new Pair<>(login, session);
        }
    }

    private void disableEditFields() {
        mEtLogin.setEnabled(false);
        mEtPassword.setEnabled(false);
    }

    private void mShowAutoLoginProcess() {
        btnLogin.setBackgroundResource(R.drawable.button_buy);
        btnLogin.setText(R.string.autologin_button_text);
        mPbLoginBtn.setVisibility(View.VISIBLE);
        mIvLoginBtn.setVisibility(View.GONE);
    }

    /**
     * Builds the alternative-login request, whose session is encrypted to the server's EC public
     * key, and sends it on the auth client. On success in onBackground the account takes the login
     * and session and connects its clients, then the security options are requested. Errors are
     * retried a limited number of times before the saved account is dropped.
     */
    private void createAltLoginRequest(final String login, final String session, String pubKey) {

        final ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);
        // The saved session never goes out in plain text. It is encrypted to the server key and
        // serialized to JSON with Mode.NON.
        request.setSession(ecryptor.plainText(session).publicECKey(pubKey).mode(Mode.NON).encryptToJSON());
        request.setDeviceUID(SUMApplication.app().getDeviceID());

        AbstractInvoker<ALTLoginResponse> callback = new AbstractInvoker<ALTLoginResponse>() {
            // Error retries left. Trace: 3 gives a retry and becomes 2, then 1, then 0, and the
            // check 0 > 0 fails. So three retries follow the first error, and the fourth error
            // gives up.
            private int attempt = 3;

            @Override
            public void onSuccess(ALTLoginResponse response) {
                pendingAltParams = null;
            }

            @Override
            public void onError(ALTLoginResponse response) {
                pendingAltParams = null;
                Log.d("AltLoginBroadcastReceiver", "Alt onError " + response);
                // Each retry re-executes the same request object, and with it the same callback,
                // on the current auth client.
                if (attempt-- > 0) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                } else {
                    // Giving up clears the account's login and session and removes the saved
                    // entry, so auto-login does not pick this account again.
                    getCurrentAccount().setLogin(null);
                    getCurrentAccount().setSessionID(null);
                    AutoLogin autologin = AutoLogin.getInstance();
                    autologin.remove(login);
                    int size = autologin.getSavedAccounts();
                    Log.d(TAG, "else not succes Account size=" + size);
                    // UI restoration runs only while the fragment is still attached, because the
                    // failure can arrive after the user has left the screen.
                    if (getActivity() != null && LoginAuthFragment.this.isAdded()) {
                        mDissmissAutoLoginProcess();
                        Log.d(TAG, response.toString());
                        setPasswordStartText();
                        enableEditTextFields();
                        SToast.showFast(SUMApplication.app().getResources().getString(R.string.toast_error_auto_login));
                    }
                }
            }

            @Override
            public void onBackground(ALTLoginResponse response) {
                // Only a successful response changes account state. A failure here leaves the
                // account untouched, and the UI reacts in onError.
                if (response.isSuccess()) {
                    Log.d("AltLoginBroadcastReceiver", "Alt Success");
                    // The background connection for this login is dropped before the account's own
                    // contacts, messages, push and SIP clients connect.
                    bootConnectionsHandler.disconnectAccount(login);
                    getCurrentAccount().setLogin(login);
                    getCurrentAccount().setSessionID(session);
                    getCurrentAccount().generatePushAccount().saveAccount();
                    getCurrentAccount().getConnections().getContactsClient().connect();
                    getCurrentAccount().getConnections().getMessagesClient().connect();
                    getCurrentAccount().getConnections().getPushClient().connect();
                    getCurrentAccount().getConnections().getSipClient().connect();
                    // Signing in is not finished until the security options arrive, and only their
                    // success path opens MainActivity.
                    createRequestToGetSecurParams();
                }

            }

            @Override
            public void onResponseTimeOut(AbstractJMessage msg) {
                // A timeout resends the message without using up one of the error attempts.
                msg.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());

            }
        };

        request.setCallBack(callback);
        Log.d("AltLoginRequest", "first time altloggin+ fragment");
        // The first send is skipped when the fragment is not added. In that case pendingAltParams
        // stays set for a later broadcast.
        if (isAdded()) {
            Log.d("AltLoginBroadcastReceiver", "AltLoginRequest send");
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private void mDissmissAutoLoginProcess() {
        btnLogin.setBackgroundResource(R.drawable.button_buy);
        btnLogin.setText(R.string.sing_in);
        mPbLoginBtn.setVisibility(View.GONE);
        mIvLoginBtn.setVisibility(View.VISIBLE);
    }

    private void setPasswordStartText() {
        mEtLogin.setText("");
        mEtPassword.setText("");
    }

    private void enableEditTextFields() {
        mEtLogin.setEnabled(true);
        mEtPassword.setEnabled(true);
    }

    /**
     * Fetches the account's security policy after any successful sign-in. onBackground copies the
     * platform flags and PIN settings onto the current account, and onSuccess updates the UI and
     * opens MainActivity. Errors and timeouts re-send the request on the auth client.
     */
    private void createRequestToGetSecurParams() {
        final GetSecurityRequest request = new GetSecurityRequest();
        AbstractInvoker<GetSecurityResponse> callback = new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                Log.d("TestSpeed", "onSuccess");
                Log.d("AltLoginBroadcastReceiver", "secur params success ");
                mLoadSuccessAuth();
                invalidateCheckButton();
                goToMainActivity();

            }

            @Override
            public void onError(GetSecurityResponse response) {
                Log.d("AltLoginBroadcastReceiver", "Alt Secur params Error " + response);
                Log.d(TAG, "createRequestToGetSecurParams onError" + response.toString());
                // Re-sends the same request after every error; no attempt counter is kept.
                request.execute(getCurrentAccount().getConnections().getAuthClient());
            }

            @Override
            public void onBackground(GetSecurityResponse response) {
                // A failed response stores nothing, so the account keeps its earlier security
                // values.
                if (response.isSuccess()) {
                    SecurityOption securityOptions = response.getSecureData();
                    getCurrentAccount().setWEB(securityOptions.isWEB());
                    getCurrentAccount().setBlackBerry(securityOptions.isBLB());
                    getCurrentAccount().setWindows(securityOptions.isWIN());
                    getCurrentAccount().setWindowsPhone(securityOptions.isWPH());
                    getCurrentAccount().setMacOS(securityOptions.isMAC());
                    getCurrentAccount().setIos(securityOptions.isIOS());
                    getCurrentAccount().setAndroid(securityOptions.isAND());
                    getCurrentAccount().setLinux(securityOptions.isLIN());

                    getCurrentAccount().setAutoDetectEnabled(securityOptions.isPolicyAutoDetectDisable());

                    // Each PIN kind gets the same rule: when it is enabled, its value and a true
                    // status are stored; otherwise only the status is set false and any older
                    // value stays.
                    if (securityOptions.isAccessPinEnable()) {
                        getCurrentAccount().setAppPinCode(securityOptions.getAccessPIN());
                        getCurrentAccount().setAppPinCodeStatus(true);
                    } else {
                        getCurrentAccount().setAppPinCodeStatus(false);
                    }

                    if (securityOptions.isFakePinEnable()) {
                        getCurrentAccount().setAppFakePin(securityOptions.getFakePin());
                        getCurrentAccount().setAppFakePinStatus(true);
                    } else {
                        getCurrentAccount().setAppFakePinStatus(false);
                    }

                    if (securityOptions.isDestroyPinEnable()) {
                        getCurrentAccount().setAppDestroyPin(securityOptions.getDestroyPIN());
                        getCurrentAccount().setAppDestroyPinStatus(true);
                    } else {
                        getCurrentAccount().setAppDestroyPinStatus(false);
                    }
                    Log.d("TestSpeed", "GetSecurityRequest onSynchronHandling " + timer.currentTime() + " " + response);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage msg) {
                Log.d("AltLoginBroadcastReceiver", "secur params request  onResponseTimeOut");
                Log.d("TestSpeed", "GetSecurityRequest onResponseTimeOut " + timer.currentTime() + " " + msg);
                msg.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        };

        request.setCallBack(callback);
        Log.d(TAG, "securparams request:" + request.toString());
        Log.d("AltLoginBroadcastReceiver", "secur params request ");
        request.execute(getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Does nothing once the fragment is detached, since the views may no longer be on screen.
     */
    private void mLoadSuccessAuth() {

        if (isAdded() && !isDetached() && getActivity() != null) {
            mPbLoginBtn.setVisibility(View.GONE);
            mIvLoginBtn.setVisibility(View.VISIBLE);
            mPbPassword.setVisibility(View.GONE);
            mIvPasswordChecker.setVisibility(View.VISIBLE);
            mTvLoginInform.setText(R.string.authentication_successful);
            mIvInformer.setImageResource(R.drawable.ic_green_done);
            mIvLoginChecker.setImageResource(R.drawable.ic_right_sumenu);
            mIvPasswordChecker.setImageResource(R.drawable.ic_right_sumenu);
            btnLogin.setBackgroundResource(R.drawable.button_rounded);
            mIvLoginChecker.setVisibility(View.VISIBLE);
            // Both flags are set here so that invalidateCheckButton, which runs right after it,
            // shows the autologin button style.
            isLoginExist = true;
            isSessionValid = true;

            mTvLoginInform.setTextColor(getActivity().getResources().getColor(R.color.green_light));
        }

    }

    /**
     * CLEAR_TOP plus finish() removes the login screen from the back stack. The PIN flag comes
     * from the status that the security response stored on the account.
     */
    private void goToMainActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isPinEnabled", getCurrentAccount().isAppPinCodeStatus());
            intent.putExtra("isUniqLogin", true);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Does nothing for a login the server has already confirmed. Otherwise a well-formed login
     * starts the existence check and a malformed one shows the error.
     */
    private void loginCheckField() {
        Log.d("loginCheckField", "loginCheckField");
        if (!isLoginExist) {
            String command = mEtLogin.getText().toString();
            if (isLoginCorrect(command.toLowerCase())) {
                mPbPassword.setVisibility(View.GONE);
                mEtLogin.requestFocus();
                sendLoginChecker();
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_buy);
                mIvLoginChecker.setVisibility(View.GONE);
            } else {
                mLoadIncorrectLoginLess(command);
                Log.d("loginCheckField", "isLoginExist incorrect");
            }
        }
    }

    /**
     * Accepts only a lowercase login of 4 to 32 characters that starts with a letter, ends with a
     * letter or digit, and uses single dots or dashes between letters and digits. For example
     * "john.doe" passes, while "1john", "john." and "jo..hn" fail. Callers lowercase the text
     * first.
     */
    public boolean isLoginCorrect(String text) {
        if (text.length() >= 4 && text.length() <= 32) {

            // Rejects a leading dot or dash, and any run of two or more dots or two or more
            // dashes.
            Pattern inCorrect = Pattern.compile("(^[.-]{1}.*)|(.*[.]{2,}.*)|(.*[-]{2,}.*)");
            Matcher temp = inCorrect.matcher(text);
            if (!temp.matches()) {
                // Each letter or digit may be followed by at most one separator, which must not be
                // followed by another separator. The text must end in letters or digits, so "a.-b"
                // and "abc-" fail.
                Pattern p = Pattern.compile("^([a-z0-9]{1}[(\\.|\\-)]{0,1}(?!\\.|\\-))*[a-z0-9]+$");
                Matcher m = p.matcher(text);
                boolean isOne = m.matches();

                // Requires a letter first and then 3 to 31 characters drawn from letters, digits,
                // dash and dot.
                Pattern two = Pattern.compile("^[a-z]{1}[a-z0-9-.]{3,31}$");
                Matcher twoMacher = two.matcher(text);
                boolean isTwo = twoMacher.matches();

                Log.d("mather", "two:" + isTwo);
                if (isTwo && (isOne)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Asks the server whether the lowercased login exists. The login field stays disabled and the
     * spinner shows until the answer arrives. The spinner also makes passwordListener bounce focus
     * back to the login field.
     */
    public void sendLoginChecker() {
        final String login = mEtLogin.getText().toString().toLowerCase();
        mIvLoginChecker.setVisibility(View.GONE);
        mPbLogin.setVisibility(View.VISIBLE);
        mEtLogin.setEnabled(false);
        Log.d("loginTest", "sendLoginChecker()");
        Log.d("LoginProgressProblem", "394");
        final GetAuthRequest getAuthRequest = new GetAuthRequest();
        getAuthRequest.setParameters(GetAuthRequest.Struct.LOGIN, login);
        AbstractInvoker<GetAuthResponse> callback = new AbstractInvoker<GetAuthResponse>() {
            @Override
            public void onSynchronHandling(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "403" + response);
                // A response carrying data is registered with RequestsExecutor under its id, so a
                // later reply with that id reaches this request.
                if (response.hasData()) {
                    Log.d("LoginProgressProblem", "405");
                    String id = response.getID();
                    RequestsExecutor.getInstance().addCallBack(id, getAuthRequest);
                }
            }

            @Override
            public void onSuccess(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "411");
                // Without an existence flag in the response, the field stays disabled and the
                // spinner stays visible.
                if (response.hasExsist()) {
                    Log.d("LoginProgressProblem", "413");
                    if (response.isExist()) {
                        mEtLogin.setEnabled(true);
                        Log.d("LoginProgressProblem", "415");
                        btnLogin.setClickable(true);
                        btnLogin.setEnabled(true);
                        btnLogin.setBackgroundResource(R.drawable.button_buy);
                        mLoadCorrectLogin();
                    } else {
                        Log.d("LoginProgressProblem", "426");
                        mEtLogin.setEnabled(true);
                        loadIncorectLoginServiceFragment();
                    }
                }
            }

            @Override
            public void onError(GetAuthResponse response) {
                // Re-enables editing only; the spinner and informer text are left as they were.
                Log.d("LoginProgressProblem", "441");
                mEtLogin.setEnabled(true);

            }

            @Override
            public void onResponseTimeOut(AbstractJMessage msg) {
                msg.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());

            }
        };

        getAuthRequest.setCallBack(callback);
        // The response is waited for 4000 ms before onResponseTimeOut resends the message.
        getAuthRequest.setWaitingTime(4000L);
        getAuthRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());

    }

    /**
     * Shows the login error state, with the same "at least 4" message whatever the reason. It
     * clears the confirmed flag and returns focus to the login field while keeping the password
     * field usable.
     */
    private void mLoadIncorrectLoginLess(String command) {
        Log.d("loginfield", "mLoadIncorectLoginLess");
        if (mIvLoginChecker != null) {
            mPbLogin.setVisibility(View.GONE);
            Log.d("loginfield", "mLoadIncorectLoginLess+mIvLoginChecker != null");
            mIvLoginChecker.setImageResource(R.drawable.ic_dublicate_sumbenu);
            mIvLoginChecker.setVisibility(View.VISIBLE);
        }
        isLoginExist = false;
        mTvLoginInform.setText(R.string.must_be_at_least_4);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();

        // This special login text opens the debug dialog
        if ("debug.mode-".equals(command)) {
            DebugDialog dialog = new DebugDialog(getActivity());
            dialog.show();
        }
    }

    /**
     * Shows the confirmed-login state and moves focus to the password. Skipped when the fragment
     * is not added, for example when the server answers after the user has left.
     */
    public void mLoadCorrectLogin() {
        if (isAdded()) {
            Log.d(TAG, "665, broadcast receiver");
            changeShowFormToFillTheFollowingFields();
            mPbLogin.setVisibility(View.GONE);
            mIvLoginChecker.setImageResource(R.drawable.ic_right_sumenu);
            mIvInformer.setImageResource(R.drawable.ic_go_to_green);
            mTvLoginInform.setTextColor(getResources().getColor(R.color.blue));
            mTvLoginInform.setText(R.string.fill_in_the_following_fields);
            mIvLoginChecker.setVisibility(View.VISIBLE);

            mEtPassword.requestFocus();
            // Set last: while this runs, changeShowFormToFillTheFollowingFields has already moved
            // focus with passwordListener detached.
            isLoginExist = true;
        }
    }

    private void loadIncorectLoginServiceFragment() {
        Log.d("loginfield", "loadIncorectLoginServiceFragment");
        mPbLogin.setVisibility(View.GONE);
        if (mIvLoginChecker != null) {
            mIvLoginChecker.setImageResource(R.drawable.ic_dublicate_sumbenu);
            mIvLoginChecker.setVisibility(View.VISIBLE);
        }
        isLoginExist = false;
        mTvLoginInform.setText(R.string.incorrect_login);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();
    }

    private void changeShowFormToFillTheFollowingFields() {
        Log.d("loginfield", "changeShowFormToFillTheFollowingFields");
        mTvLoginInform.setText(R.string.fill_in_the_following_fields);
        mIvInformer.setImageResource(R.drawable.ic_go_to_green);
        mTvLoginInform.setTextColor(SUMApplication.app().getResources().getColor(R.color.blue));
        // The focus listener is removed while the password takes focus. Otherwise it would run
        // with the login still unconfirmed, pull focus back and start another server check. It is
        // restored at the end.
        mEtPassword.setOnFocusChangeListener(null);
        mEtPassword.setEnabled(true);
        mEtLogin.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtPassword.setFocusableInTouchMode(true);
        mEtPassword.setFocusable(true);
        mEtPassword.requestFocus();
        mEtPassword.setCursorVisible(true);
        if (getActivity() != null) {
            InputMethodManager imm  =   (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtPassword, InputMethodManager.SHOW_IMPLICIT);
        }
        mEtPassword.setOnFocusChangeListener(passwordListener);

    }

    /**
     * Starts password authentication through AuthInvoker with the lowercased login and the
     * password as typed. Then it shows the password spinner, disables the button and the password
     * field, and hides the keyboard. Success continues in mSuccessLoginning, and errors are mapped
     * by handleErrorMessage.
     */
    private void sendAuthByLoginToServer() {
        final String login = mEtLogin.getText().toString().toLowerCase();
        final String password = mEtPassword.getText().toString();


        final AuthInvoker authInvoker = new AuthInvoker(login, password) {
            @Override
            public void onSuccessLogin(LoginResponse response) {
                Log.d("LoginProgressProblem", "478");
                Log.d("Logining", "onSuccessLogin: " + response.toString());
                if (getActivity() != null) {
                    mSuccessLoginning();
                    timer.stop();
                }
                Log.d("TestSpeed", "onSuccessLogin " + timer.currentTime());
            }

            @Override
            public void onSuccessLoginBackGround(LoginResponse response) {
                // Saves the session only when auto-login is enabled in the application. The
                // session id is read from the current account, not from the response.
                settinData(response, login);
                Log.d("TestSpeed", "onSuccessLoginBackGround " + timer.currentTime() );
            }

            @Override
            public void onTimeOutLogin(AbstractJMessage msg) {
                Log.d("LoginProgressProblem", "520");
                Log.d("onTimeOutLogin", msg.toString());
                msg.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

            @Override
            public void onErrorLogin(final LoginResponse response) {
                Log.d("LoginProgressProblem", "492" + response.toString());
                // Error handling is posted to the main looper because it changes views, and the
                // activity is checked again when the posted task runs.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            btnLogin.setEnabled(true);
                            mEtPassword.setEnabled(true);
                            handleErrorMessage(response);
                        }
                    }
                });
            }

        };
        // The timer starts after beginAuthentication, so the measured time leaves out the set-up
        // of the request.
        authInvoker.beginAuthentication();
        timer.start();
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);
        mEtPassword.setEnabled(false);
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
        }
    }

    private void settinData(LoginResponse response, String login) {
        if(SUMApplication.isAutoLoginEnabled()) {
            Log.d("AutoLogin", "fr isLoginExist=" + login);
            AutoLogin autologin = AutoLogin.getInstance();
            autologin.writeData(login, getCurrentAccount().getSessionID());
        }
    }

    /**
     * Shows the wrong-password state. Clearing isSessionValid makes invalidateCheckButton choose
     * the plain sign-in style.
     */
    private void mLoadIncorrectPasswordInform() {
        Log.d("loginfield", "mLoadIncorrectPasswordInform");
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(R.string.wrong_password);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        if (mIvPasswordChecker != null) {
            mIvPasswordChecker.setImageResource(R.drawable.ic_dublicate_sumbenu);
            mIvPasswordChecker.setVisibility(View.VISIBLE);
        }
        isSessionValid = false;
    }

    private void loadCorrectPasswordServiceFragment() {
        if (getActivity() != null) {
            Log.d("loginfield", "loadCorrectPasswordServiceFragment");
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                }
            }
            // Password login ends here. The security request's success path finishes the UI and
            // opens MainActivity.
            createRequestToGetSecurParams();
        }
    }

    /**
     * The error-state methods below each put one server reason into the informer in red and hide
     * the password spinner and icon, leaving the fields as they are.
     */
    private void mLoadIncorectOSServiceFragment() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.InvalidOSIntegrityVersion);

    }

    private void mLoadInvalidOSVersion() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.InvalidOSVersion);
    }

    private void mLoadInvalidDeviceData() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.InvalidDevice);
    }

    private void mLoadAccountDisabled() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.not_confirmed);
    }

    /**
     * Used for comments that match no known code. The comment is shown upper-cased; the text
     * colour and icon are left as they were.
     */
    private void mLoadSomeErrorComment(String comment) {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(comment.toUpperCase());
    }

    private void mLoadInvalidCrypto() {
        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.invalid_crypto);
        mIvPasswordChecker.setImageResource(R.drawable.ic_dublicate_sumbenu);
        mPbPassword.setVisibility(View.GONE);
        mIvPasswordChecker.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the form for the ban length. Each one-second tick shows the remaining whole seconds
     * and re-disables every control, so 65500 ms shows 65. When the countdown ends the controls
     * are re-enabled and the fill-in prompt returns. The timer is kept in downTimer so onDestroy
     * can cancel it.
     */
    private void mBanDisplay(long millis) {
        final Button mBtnPhoneAuth = (Button) getActivity().findViewById(R.id.btnPhoneAuth);
        final Button mBtnSignIn = (Button) getActivity().findViewById(R.id.btnSignUp);

        final String accessBlocked = getActivity().getResources().getString(R.string.access_blocked);
        downTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so the last tick before the end can show 0.
                mTvLoginInform.setText(accessBlocked + millisUntilFinished / 1000);
                mIvPasswordChecker.setVisibility(View.GONE);
                mPbPassword.setVisibility(View.GONE);
                mIvInformer.setImageResource(R.drawable.ic_red_informer);
                mTvLoginInform.setTextColor(Color.RED);
                mEtLogin.setEnabled(false);
                mEtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                mBtnPhoneAuth.setEnabled(false);
                mBtnSignIn.setEnabled(false);
            }

            public void onFinish() {

                mIvInformer.setImageResource(R.drawable.ic_go_to_green);
                btnLogin.setEnabled(true);
                mBtnPhoneAuth.setEnabled(true);
                mBtnSignIn.setEnabled(true);
                // Re-enables both edit fields and gives the password focus, which the tick handler
                // had disabled.
                changeShowFormToFillTheFollowingFields();
            }
        };
        downTimer.start();
    }

    /**
     * Handles the sign-in button. Login syntax is checked first, then password length, and only if
     * both pass is authentication sent. The login does not need a prior server confirmation here.
     */
    private void verifyAuthFields() {
        final String login = mEtLogin.getText().toString().toLowerCase();
        // Lowercasing does not change the length-only check, and sendAuthByLoginToServer rereads
        // the password as typed.
        final String password = mEtPassword.getText().toString().toLowerCase();
        if (!isLoginCorrect(login)) {
            mLoadIncorrectLoginLess(login);
        } else if (!correctPasswordSyntax(password)) {
            mLoadIncorrectPasswordInform();
        } else if (isLoginCorrect(login) && correctPasswordSyntax(password)) {
            sendAuthByLoginToServer();
        }
    }

    /**
     * Uses the autologin style only when both flags are true. Otherwise it falls back to the plain
     * sign-in look.
     */
    private void invalidateCheckButton() {
        if (getActivity() != null
                && getActivity().getResources() != null) {
            if (isSessionValid && isLoginExist) {
                btnLogin.setText(R.string.autologin_button_text);
                getActivity().findViewById(R.id.iv_login_progress).setVisibility(View.GONE);
                btnLogin.setBackgroundResource(R.drawable.btn_login_autologin_bg);
            } else {
                btnLogin.setText(R.string.sing_in);
                btnLogin.setBackgroundResource(R.drawable.button_buy);
            }
        }
    }

    /**
     * One watcher class serves both fields and tells them apart by view id.
     */
    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mEditText.getId() == mEtPassword.getId()) {
                mEditText.setCursorVisible(true);
            } else if (mEditText.getId() == mEtLogin.getId()) {
                // Changing the login empties the password, so a password, or the masked
                // placeholder, never carries over to a different login.
                mEtPassword.setText("");
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }

    private void mSuccessLoginning() {
        if (isLoginExist == true) {
            // Clearing the flag first lets the follow-up run once per confirmation. If the login
            // was never confirmed, a successful login stops here.
            isLoginExist = false;
            Log.d(TAG, "606 got isSessionValid");
            loadCorrectPasswordServiceFragment();
        }
    }

    private void handleErrorMessage(LoginResponse response) {
        String message = response.getParameter("comment");
        // Maps the server's comment parameter to a message. A missing comment changes nothing on
        // screen.
        if (message != null) {
            if (message.contentEquals("InvalidOS")) {
                mLoadIncorectOSServiceFragment();
            } else if (message.contentEquals("InvalidOSVersion")) {
                mLoadInvalidOSVersion();
            } else if (message.contentEquals("InvalidDeviceData")) {
                mLoadInvalidDeviceData();
            } else if (message.contentEquals("AccountDisabled")) {
                mLoadAccountDisabled();
            } else if (message.contentEquals("Ban")) {
                // The ban length comes from the response and drives the countdown in milliseconds.
                mBanDisplay(response.getBanTime());
            } else if (message.contentEquals("UnregisteredDevice")) {
                // nothing is shown for an unregistered device
            } else if (message.contentEquals("InvalidPassword")) {
                mLoadIncorrectPasswordInform();
            } else if (message.contentEquals("Crypto")) {
                mLoadInvalidCrypto();
            } else if (message.contentEquals("SOFTWAREVERSIONFAILED")) {
                mLoadInvalidVersion();
            } else {
                mLoadSomeErrorComment(message);
            }
        }

    }

    /**
     * Shown for the "SOFTWAREVERSIONFAILED" comment. Unlike the other error states, it does not
     * hide the password spinner.
     */
    void mLoadInvalidVersion() {

        mIvInformer.setImageResource(R.drawable.ic_red_informer);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.invalid_version);
    }

}
