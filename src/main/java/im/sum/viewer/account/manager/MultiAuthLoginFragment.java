/*
 * Runs a login form that checks the login locally and with the server, authenticates with the
 * password, fetches the account's security settings and then opens the main activity. ButterKnife
 * binds the field views from the inflated layout, while the informer text, informer icon, scroll
 * view and login button come from the host activity; the many mLoad* methods repaint these shared
 * widgets for each outcome. State passes through isLoginExist and isSessionValid: a
 * server-confirmed login sets the first, a successful authentication sets both, and
 * invalidateCheckButton reads them. A saved session can skip the form through checkAutologin,
 * altLoginProccess and createAltLoginRequest, which join the password path at
 * requestSecurityParams. Server replies arrive on callbacks, so code there rechecks fields or
 * attachment because onDestroyView unbinds the views.
 */
package im.sum.viewer.account.manager;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumPushAccount;
import im.sum.utils.Log;
import im.sum.utils.Timer;
import im.sum.viewer.SToast;
import im.sum.viewer.login.AutoLoginActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class MultiAuthLoginFragment extends Fragment {

    private ScrollView mScroll;
    private String TAG = MultiAuthLoginFragment.class.getSimpleName();
    private SUMApplication app = SUMApplication.app();
    private EncryptHelper ecryptor = new EncryptHelper();
    private Timer timer = new Timer();
    /**
     * Unregistered in onPause and onDestroy only while isRegistrated is true, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private BroadcastReceiver br_authClientConnected;
    private boolean isRegistrated;
    /**
     * True once the server has confirmed the entered login (mLoadCorrectLogin) or a login
     * succeeded (mLoadSuccessAuth). Any edit to the login text, the incorrect-login messages and
     * mSuccessLoginning reset it. loginCheckField and the password focus handler use it to skip a
     * repeat server check.
     */
    private boolean isLoginExist;
    private TextView mTvLoginInform;
    private ImageView mIvInformer;
    /**
     * The running ban countdown, or null. mBanDisplay replaces it, its onFinish clears it, and the
     * focus handlers call dissmissTimer to end it early.
     */
    private CountDownTimer downTimer;
    /**
     * Set by mLoadSuccessAuth and cleared by mLoadIncorrectPasswordInform; together with
     * isLoginExist it decides whether invalidateCheckButton shows the finished state.
     */
    private boolean isSessionValid;
    private Button btnLogin;
    private Unbinder unbinder;
    /**
     * Kept so that onDestroyView can remove the same instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    @BindView(R.id.et_login)
    EditText mEtLogin;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.iv_login_checker)
    ImageView mIvLoginChecker;
    @BindView(R.id.iv_password_checker)
    ImageView mIvPasswordChecker;
    @BindView(R.id.pb_password)
    CircularProgressView mPbPassword;
    @BindView(R.id.pb_login)
    CircularProgressView mPbLogin;

    /**
     * Used after a saved-session login to drop the background connection for that login before its
     * push account is saved.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SUMApplication.app().di().inject(this);
        View view;
        Configuration config = SUMApplication.app().getResources().getConfiguration();
        // Screens shorter than 515 dp get the compact layout; a screen 480 dp tall, for example,
        // inflates activity_auth_list_account_layout.
        if (config.screenHeightDp < 515) {
            view = inflater.inflate(R.layout.activity_auth_list_account_layout, null);
        } else {
            view = inflater.inflate(R.layout.activity_auth_list_account, null);
        }
        // These four views are looked up in the host activity rather than in the inflated view, so
        // the activity layout must contain them and the fragment must already be attached; all the
        // mLoad* methods write to them.
        mScroll = getActivity().findViewById(R.id.mScrollView);
        mTvLoginInform = getActivity().findViewById(R.id.mTvInformer);
        mIvInformer = getActivity().findViewById(R.id.mIvInformer);
        btnLogin = getActivity().findViewById(R.id.loginButton);
        // Binding must come before the listener setup below, since the annotated fields stay null
        // until bind returns; the returned unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        mEtLogin.setOnEditorActionListener(loginActionListener);
        mEtLogin.setOnFocusChangeListener(loginFocusListener);
        mEtLogin.addTextChangedListener(loginWatcher);
        btnLogin.setOnClickListener(loginOnClickListenr);
        mEtPassword.setOnClickListener(passwordOnClickListener);
        mEtPassword.setOnFocusChangeListener(passwordListener);
        mEtPassword.setOnEditorActionListener(passwordEditListener);
        mEtPassword.addTextChangedListener(new CustomTextWatcher(mEtPassword));
        mScroll.setOnTouchListener(onScrollTouchListener);
        // Runs after binding and listener setup because a saved session fills the fields with
        // setText, which also fires loginWatcher and resets isLoginExist.
        checkAutologin();
        // This runs on every layout pass until the view is destroyed, including passes while the
        // fragment is not added, hence the isAdded check.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isAdded()) {
                            // The local is true whenever the configuration's keyboardHidden value
                            // differs from 1, so the scroll happens only when that value equals 1.
                            boolean keyboardHidden = SUMApplication.app().getResources().getConfiguration().keyboardHidden != 1;
                            if (!keyboardHidden) {
                                Log.d(TAG, "REG IS CLCKED");
                                focusOnView();
                            }
                        }
                    }
                });


        return view;
    }

    /**
     * Makes the cursor visible again on every text change in the field it was built with; the
     * other two callbacks do nothing.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            mEditText.setCursorVisible(true);
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Acts only when the application holds a login option. If that login has a saved session and
     * app.isPushClicked() is true, the form is filled, the saved session goes through
     * altLoginProccess, and the option is then cleared so it is not used twice. Otherwise, with
     * more than one saved account and no existing account for the option's login,
     * AutoLoginActivity is started instead.
     */
    private void checkAutologin() {
        AutoLogin autologin = AutoLogin.getInstance();
        int size = autologin.getSavedAccounts();
        Optional options = app.getOptions();
        if (options.isPresent()) {
            if (autologin.isAccountSaved(options.get().toString()) && app.isPushClicked()) {
                String login = options.get().toString();
                String session = autologin.getSession(login);
                setAuthFieldForm(login);
                altLoginProccess(login, session);
                app.addOptions(Optional.absent());
            } else if (size > 1 && !isThisAccountLogged(options)) {
                startActivity(AutoLoginActivity.newIntent(getActivity(), MultiAuthLoginFragment.class, false));
            }
        }
    }

    /**
     * True only when the account manager already has an account under the option's login; an
     * absent option gives false.
     */
    private boolean isThisAccountLogged(Optional options) {
        return (options.isPresent() && SUMApplication.app().getAccountManager().getAccount(options.get().toString()) != null);
    }

    private void setAuthFieldForm(String login) {
        if (mEtLogin != null) {
            mEtLogin.setText(login);
        }
        if (mEtPassword != null) {
            // The saved-session path never reads this text; authentication there uses the stored
            // session.
            mEtPassword.setText("********");
        }
    }

    /**
     * Clears both fields; called when the saved-session login gives up after its retries.
     */
    private void setPasswordStartText() {
        if (mEtLogin != null) {
            mEtLogin.setText("");
        }
        if (mEtPassword != null) {
            mEtPassword.setText("");
        }
    }

    /**
     * Returning false lets the keyboard's default Next action still run, which moves focus forward
     * and so can also trigger passwordListener.
     */
    TextView.OnEditorActionListener loginActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                loginCheckField();
            }
            return false;
        }
    };

    /**
     * Checks the login when Next is pressed in the login field or the password field is tapped. It
     * does nothing once isLoginExist is true, so a confirmed login is not queried again until it
     * is edited. An account already present shows the active-account message, a syntactically
     * valid login starts sendLoginChecker and enables the login button, and any other text shows
     * the format error. The text is lower-cased first, so Anna is checked as anna.
     */
    private void loginCheckField() {
        Log.d("loginCheckField", "loginCheckField");
        if (!isLoginExist) {
            String login = mEtLogin.getText().toString().toLowerCase();
            if (isAccountLoggined(login)) {
                mLoadAccountActive();
            } else {
                if (correctLoginSyntax(login)) {
                    mPbPassword.setVisibility(View.GONE);
                    mEtLogin.requestFocus();
                    sendLoginChecker();
                    btnLogin.setClickable(true);
                    btnLogin.setEnabled(true);
                    btnLogin.setBackgroundResource(R.drawable.btn_round_corner_blue);
                    mIvLoginChecker.setVisibility(View.GONE);
                }
                // This is the complement of the check above, so exactly one of the two branches
                // runs for any text.
                if (!correctLoginSyntax(login)) {
                    mLoadIncorectLoginLess();
                    Log.d("loginCheckField", "isLoginExist incorrect");
                }
            }
        }
    }

    /**
     * Any edit to the login invalidates an earlier server confirmation: the checker icon is hidden
     * and isLoginExist is reset, so the next loginCheckField queries the server again.
     */
    TextWatcher loginWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIvLoginChecker.setVisibility(View.GONE);
            isLoginExist = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener passwordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginCheckField();
        }
    };

    /**
     * When the password field gains focus, any ban countdown is ended first, and focus is then
     * refused until the login is settled. While the login spinner shows, a server check is in
     * flight, so focus goes back to the login. An already present account, bad login syntax and an
     * unconfirmed login each send focus back and either report the problem or start a check. Only
     * a confirmed login keeps focus, and its password checker is hidden.
     */
    View.OnFocusChangeListener passwordListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                dissmissTimer();
                String login = mEtLogin.getText().toString().toLowerCase();
                if (mPbLogin.getVisibility() == View.VISIBLE) {
                    mEtLogin.requestFocus();
                } else {
                    if (isAccountLoggined(login)) {
                        mLoadAccountActive();
                    } else if (!correctLoginSyntax(login)) {
                        mEtLogin.requestFocus();
                        mLoadIncorectLoginLess();
                    } else if (!isLoginExist) {
                        mEtLogin.requestFocus();
                        sendLoginChecker();
                    } else {
                        Log.d("LoginAuthByLogin", "password focused");
                        ImageView mIvinvalidPassStatus = (ImageView) getActivity().findViewById(R.id.iv_password_checker);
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

    /**
     * Returning to the login field wipes the password and its checker icon after ending any ban
     * countdown, so a password never stays paired with a login that may now change.
     */
    View.OnFocusChangeListener loginFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                dissmissTimer();
                mEtPassword.setText("");
                mIvPasswordChecker.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener loginOnClickListenr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            verifyAuthFields();
        }
    };

    /**
     * Done sends the password only when it has 4 to 32 characters; otherwise the
     * incorrect-password message shows. Returning true consumes every editor action, so the
     * keyboard's default handling never runs here.
     */
    TextView.OnEditorActionListener passwordEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (correctPasswordSyntax(mEtPassword.getText().toString())) {
                    sendAuthByLoginToServer();
                } else {
                    mLoadIncorrectPasswordInform();
                }
            }
            return true;
        }
    };

    /**
     * Asks the server whether the lower-cased login exists. The login field stays disabled and the
     * login spinner visible until a reply arrives, and passwordListener uses that spinner to keep
     * focus on the login in the meantime. onSuccess re-enables the field and shows either the
     * confirmed or the unknown-login state, onError only re-enables the field, and each timeout
     * re-sends the same request through the current account's auth client.
     */
    public void sendLoginChecker() {

        final String login = mEtLogin.getText().toString().toLowerCase();
        mIvLoginChecker.setVisibility(View.GONE);
        mPbLogin.setVisibility(View.VISIBLE);
        mEtLogin.setEnabled(false);
        Log.d("loginTest", "sendLoginChecker()");
        Log.d("LoginProgressProblem", "394");
        GetAuthRequest getAuthRequest = new GetAuthRequest();
        getAuthRequest.setParameters(GetAuthRequest.Struct.LOGIN, login);
        getAuthRequest.setCallBack(new AbstractInvoker<GetAuthResponse>() {

            @Override
            public void onSynchronHandling(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "403" + response);
                // When the reply carries data, this request is registered with RequestsExecutor
                // under the reply's ID.
                if (response.hasData()) {
                    Log.d("LoginProgressProblem", "405");
                    String id = response.getID();
                    RequestsExecutor.getInstance().addCallBack(id, getAuthRequest);
                }
            }

            @Override
            public void onSuccess(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "411");
                if (response.isExist()) {
                    Log.d("LoginProgressProblem", "413");
                    // The fields can be null here when the view was unbound before the reply
                    // arrived.
                    if (mEtLogin != null && btnLogin != null) {
                        mEtLogin.setEnabled(true);
                        Log.d("LoginProgressProblem", "415");
                        btnLogin.setClickable(true);
                        btnLogin.setEnabled(true);
                        btnLogin.setBackgroundResource(R.drawable.btn_round_corner_blue);
                        mLoadCorrectLogin();
                    }
                } else {
                    Log.d("LoginProgressProblem", "426");
                    mEtLogin.setEnabled(true);
                    loadIncorectLoginServiceFragment();
                }
            }

            @Override
            public void onError(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "441");
                if (mEtLogin != null) {
                    mEtLogin.setEnabled(true);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        });
        getAuthRequest.setWaitingTime(4000);
        getAuthRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }


    /**
     * Authenticates with the lower-cased login and the password exactly as typed. The request
     * starts first; then the password spinner shows, the login button and password field are
     * disabled, and the keyboard hides. The error and timeout callbacks re-enable both controls.
     * Background success stores the session for auto-login, and UI success continues through
     * mSuccessLoginning to the security-settings step and the main activity.
     */
    void sendAuthByLoginToServer() {
        final String login = mEtLogin.getText().toString().toLowerCase();
        String password = mEtPassword.getText().toString();
        AuthInvoker authInvoker = new AuthInvoker(login, password) {

            @Override
            public void onSuccessLoginBackGround(LoginResponse response) {
                saveAutoLogin(login);
                Log.d("TestSpeed", "onSuccessLoginBackGround " + timer.currentTime());
            }

            @Override
            public void onSuccessLogin(LoginResponse response) {
                Log.d("LoginProgressProblem", "478");
                Log.d("Logining", "onSuccessLogin: " + response.toString());
                mSuccessLoginning();
                timer.stop();
                Log.d("TestSpeed", "onSuccessLogin " + timer.currentTime());
            }

            @Override
            public void onErrorLogin(LoginResponse response) {
                Log.d("LoginProgressProblem", "492" + response.toString());
                // These checks make a reply that arrives after the view is gone skip the UI work
                // instead of touching null fields.
                if (getActivity() != null && btnLogin != null && mEtPassword != null) {
                    btnLogin.setEnabled(true);
                    mEtPassword.setEnabled(true);
                    handleErrorMessage(response);
                }
            }

            @Override
            public void onTimeOutLogin(AbstractJMessage request) {
                Log.d("LoginProgressProblem", "520");
                Log.d("onTimeOutLogin", request.toString());
                if (getActivity() != null && btnLogin != null && mEtPassword != null) {
                    btnLogin.setEnabled(true);
                    mEtPassword.setEnabled(true);
                }
                // The request is re-sent after every timeout, even when the view is gone.
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

        };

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

    /**
     * Stores the current account's session under the login only when auto-login is enabled;
     * checkAutologin later reads it back through getSession.
     */
    private void saveAutoLogin(String login) {
        if (SUMApplication.isAutoLoginEnabled()) {
            AutoLogin autologin = AutoLogin.getInstance();
            autologin.writeData(login, getCurrentAccount().getSessionID());
        }
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and drops the activities above it,
     * and finish closes the host so that Back does not return to this form. Nothing happens once
     * the fragment is detached.
     */
    void goToMainActivity() {
        if (getActivity() != null) {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isPinEnabled", false);
            intent.putExtra("isUniqLogin", true);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Shown when the server says the login does not exist. Like mLoadIncorectLoginLess and
     * mLoadAccountActive, it hides the login spinner, shows a red error in the shared informer,
     * resets isLoginExist and returns focus to the login; the three differ only in the message
     * text.
     */
    void loadIncorectLoginServiceFragment() {
        Log.d("loginfield", "loadIncorectLoginServiceFragment");
        mPbLogin.setVisibility(View.GONE);
        if (mIvLoginChecker != null) {
            mIvLoginChecker.setImageResource(R.drawable.auth_incorrect);
            mIvLoginChecker.setVisibility(View.VISIBLE);
            isLoginExist = false;
        }
        mTvLoginInform.setText(R.string.txt_incorect_login);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();
    }


    /**
     * Shown for text that fails correctLoginSyntax, before any server query.
     */
    void mLoadIncorectLoginLess() {
        mPbLogin.setVisibility(View.GONE);
        if (mIvLoginChecker != null) {
            mIvLoginChecker.setImageResource(R.drawable.auth_incorrect);
            mIvLoginChecker.setVisibility(View.VISIBLE);
            isLoginExist = false;
        }
        mTvLoginInform.setText(R.string.txt_incorect_login_less);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();
    }

    /**
     * Shown when the login belongs to an account already present in the account manager.
     */
    void mLoadAccountActive() {
        mPbLogin.setVisibility(View.GONE);
        if (mIvLoginChecker != null) {
            mIvLoginChecker.setImageResource(R.drawable.auth_incorrect);
            mIvLoginChecker.setVisibility(View.VISIBLE);
            isLoginExist = false;
        }
        mTvLoginInform.setText(getString(R.string.txt_account_active));
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();
    }

    /**
     * Puts the screen into the confirmed-login state and makes the password field usable; it does
     * nothing if the fragment is detached or a shared widget is missing.
     */
    void mFillFollowingFields(boolean isFokus) {
        if (getActivity() != null && mTvLoginInform != null && mIvInformer != null && mEtPassword != null) {
            Log.d("loginfield", "mFillFollowingFields");
            mTvLoginInform.setText(R.string.txt_login_correct);
            mIvInformer.setImageResource(R.drawable.if_error_24462_new_icon);
            mTvLoginInform.setTextColor(SUMApplication.app().getResources().getColor(R.color.App_ocean_Color));
            // The focus listener is removed around requestFocus so that moving focus here in code
            // does not run passwordListener, which would recheck the login and could pull focus
            // back; it is attached again at the end.
            mEtPassword.setOnFocusChangeListener(null);
            mEtPassword.setEnabled(true);
            mEtLogin.setEnabled(true);
            mEtPassword.setClickable(true);
            mEtPassword.setFocusableInTouchMode(true);
            mEtPassword.setFocusable(true);
            // mLoadCorrectLogin passes true to move on to the password, while the ban countdown
            // passes false so focus stays where the user left it.
            if (isFokus) {
                mEtPassword.requestFocus();
            }
            mEtPassword.setCursorVisible(true);
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtPassword, InputMethodManager.SHOW_IMPLICIT);
            }
            mEtPassword.setOnFocusChangeListener(passwordListener);
        }
    }

    /**
     * Used both for a password that fails correctPasswordSyntax and for a server InvalidPassword
     * reply; clearing isSessionValid makes invalidateCheckButton show the normal login button
     * again.
     */
    void mLoadIncorrectPasswordInform() {
        Log.d("loginfield", "mLoadIncorrectPasswordInform");
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(R.string.txt_password_incorrect);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.logo_red);
        if (mIvPasswordChecker != null) {
            mIvPasswordChecker.setImageResource(R.drawable.auth_incorrect);
            mIvPasswordChecker.setVisibility(View.VISIBLE);
        }
        isSessionValid = false;
    }


    /**
     * Final UI step of a password login: it hides the keyboard, shows the success state, switches
     * the button to done and requests the security settings that lead to the main activity.
     */
    void loadCorrectPasswordServiceFragment() {

        if (getActivity() != null) {
            Log.d("loginfield", "loadCorrectPasswordServiceFragment");
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
                }
                mLoadSuccessAuth();
                invalidateCheckButton();
                requestSecurityParams();
            }
        }
    }

    /**
     * Called when the existence check succeeds, and does nothing once the fragment is detached.
     * Setting isLoginExist here is what lets loginCheckField and passwordListener skip the server
     * on later focus changes.
     */
    public void mLoadCorrectLogin() {
        if (isAdded()) {
            Log.d(TAG, "665, broadcast receiver");
            mFillFollowingFields(true);
            mPbLogin.setVisibility(View.GONE);
            mIvLoginChecker.setImageResource(R.drawable.auth_correct);
            mIvInformer.setImageResource(R.drawable.if_error_24462_new_icon);
            mTvLoginInform.setTextColor(SUMApplication.app().getResources().getColor(R.color.App_ocean_Color));
            mTvLoginInform.setText(R.string.txt_login_correct);
            mIvLoginChecker.setVisibility(View.VISIBLE);
            mEtPassword.requestFocus();
            isLoginExist = true;
        }
    }

    /**
     * The four methods from here through mLoadAccountDisabled hide the password spinner and
     * checker and show a red message, each chosen by handleErrorMessage.
     */
    void mLoadIncorectOSServiceFragment() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.txt_incorect_OS);
    }

    void mLoadInvalidOSVersion() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.txt_incorect_os_version);
    }

    void mLoadInvalidDeviceData() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.txt_incorect_device_version);
    }

    void mLoadAccountDisabled() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.txt_account_disabled);
    }

    /**
     * The only place that sets isSessionValid, and it sets isLoginExist too; both must be true for
     * invalidateCheckButton to show the done button.
     */
    void mLoadSuccessAuth() {
        if(mPbPassword != null && mIvPasswordChecker != null && mTvLoginInform != null && mIvInformer != null) {
                mPbPassword.setVisibility(View.GONE);
                mIvPasswordChecker.setVisibility(View.VISIBLE);
                mTvLoginInform.setText(R.string.txt_password_correct);
                mIvInformer.setImageResource(R.drawable.ic_informer_success);
                mIvPasswordChecker.setImageResource(R.drawable.auth_correct);
                isLoginExist = true;
                isSessionValid = true;
                mTvLoginInform.setTextColor(SUMApplication.app().getResources().getColor(R.color.App_green_plushes));

        }
    }

    /**
     * Fallback for server comments that have no dedicated handler. The text is shown upper-cased,
     * so a comment busy displays as BUSY, and the informer colour and icon are left as they were.
     */
    void mLoadSomeErrorComment(String comment) {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(comment.toUpperCase());
    }

    /**
     * Shows a countdown of the ban, one update per second. Any earlier countdown is cancelled
     * first, so only one timer writes to the informer. Each tick shows the blocked text plus the
     * whole seconds left, truncated, so 65400 ms remaining shows 65. When time runs out, the
     * confirmed-login state returns without moving focus. The tick and finish bodies run only
     * while the views they check are non-null.
     */
    void mBanDisplay(long millis) {
        Button mBtnPhoneAuth = getActivity().findViewById(R.id.btnPhoneAuth);
        final Button mBtnHelpAuth = getActivity().findViewById(R.id.btn_help);
        final String accessBlocked = SUMApplication.app().getResources().getString(R.string.txt_access_blocked);
        Log.d("LOGER", String.valueOf(millis));
        if (downTimer != null)
            downTimer.cancel();
        downTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("LOGER", "Ontick" + String.valueOf(millisUntilFinished));
                if (mIvInformer != null && btnLogin != null && mBtnPhoneAuth != null && mIvPasswordChecker != null) {
                    mTvLoginInform.setText(accessBlocked + (millisUntilFinished / 1000));
                    mIvPasswordChecker.setVisibility(View.GONE);
                    mPbPassword.setVisibility(View.GONE);
                    mIvInformer.setImageResource(R.drawable.logo_red);
                    mTvLoginInform.setTextColor(Color.RED);
                }
            }

            @Override
            public void onFinish() {
                downTimer = null;
                if (mIvInformer != null && btnLogin != null && mBtnPhoneAuth != null) {
                    Log.d("LOGER", "OnonFinishtick");
                    mFillFollowingFields(false);
                }
            }
        };
        Log.d("LOGER", "starts");
        downTimer.start();
    }

    /**
     * Calls onFinish itself, because cancel() does not fire it. onFinish clears downTimer, so
     * later focuses of either field skip this.
     */
    public void dissmissTimer() {
        if (downTimer != null) {
            downTimer.cancel();
            downTimer.onFinish();
            mFillFollowingFields(false);
        }
    }

    /**
     * Returning true consumes the touch, so the scroll view ignores scrolling by hand in portrait
     * and while the fragment is detached; a touch reaches the scroll view only in landscape with
     * the fragment added.
     */
    View.OnTouchListener onScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isAdded())
                return true;
            else {
                if (SUMApplication.app().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    return false;
                else return true;
            }
        }
    };

    /**
     * Login-button path. The checks run in order and the first failure wins: existing account,
     * login syntax, then password syntax; the login ab, for example, fails the syntax check before
     * the password is examined. The password is lower-cased only for the length check, because
     * sendAuthByLoginToServer reads the field again and sends it as typed.
     */
    void verifyAuthFields() {
        String login = mEtLogin.getText().toString().toLowerCase();
        String password = mEtPassword.getText().toString().toLowerCase();
        if (isAccountLoggined(login)) {
            mLoadAccountActive();
        } else if (!correctLoginSyntax(login)) {
            mLoadIncorectLoginLess();
        } else if (!correctPasswordSyntax(password)) {
            mLoadIncorrectPasswordInform();
        } else if (correctLoginSyntax(login) && correctPasswordSyntax(password)) {
            sendAuthByLoginToServer();
        }
    }

    /**
     * Switches the login button between the done look, which also hides the activity's
     * mPbLoginProgress view, and the normal blue login button, depending on whether both flags are
     * set.
     */
    void invalidateCheckButton() {
        if (getActivity() != null && SUMApplication.app().getResources() != null) {
            if (isSessionValid && isLoginExist) {
                if (btnLogin != null) {
                    btnLogin.setText(R.string.app_auth_done);
                    getActivity().findViewById(R.id.mPbLoginProgress).setVisibility(View.GONE);
                    btnLogin.setBackgroundResource(R.drawable.auth_done_btn);
                }
            } else {
                if (btnLogin != null) {
                    btnLogin.setText(R.string.txt_auth_login);
                    btnLogin.setBackgroundResource(R.drawable.btn_round_corner_blue);
                }
            }
        }
    }

    /**
     * Continues only when isLoginExist is true, that is, when the login was confirmed before
     * authenticating; otherwise a successful login changes nothing on screen. The flag is cleared
     * before loadCorrectPasswordServiceFragment, whose mLoadSuccessAuth sets it true again
     * together with isSessionValid.
     */
    private void mSuccessLoginning() {
        if (isLoginExist) {
            isLoginExist = false;
            if (mIvPasswordChecker != null && mPbPassword != null) {
                mIvPasswordChecker.setVisibility(View.GONE);
                mPbPassword.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "606 got isSessionValid");
            loadCorrectPasswordServiceFragment();
        }
    }

    /**
     * Maps the reply's comment parameter to a message by exact, case-sensitive match. A null
     * comment or a detached fragment shows nothing, and any unknown comment falls through to
     * mLoadSomeErrorComment. A ban passes the reply's ban time to mBanDisplay as the countdown
     * length.
     */
    private void handleErrorMessage(LoginResponse response) {
        if (isAdded()) {
            String message = response.getParameter("comment");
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
                    mBanDisplay(response.getBanTime());
                } else if (message.contentEquals("UnregisteredDevice")) {
                    // no message is shown for an unregistered device
                } else if (message.contentEquals("InvalidPassword")) {
                    mLoadIncorrectPasswordInform();
                } else if (message.contentEquals("SOFTWAREVERSIONFAILED")) {
                    mLoadInvalidVersion();
                } else if(message.contentEquals("Crypto")){
                    mLoadInvalidCrypto();
                } else {
                    mLoadSomeErrorComment(message);
                }
            }
        }
    }

    /**
     * Leaves the password spinner and checker as they are, unlike mLoadInvalidCrypto, which hides
     * the spinner and shows the incorrect mark.
     */
    private void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.app_invalid_version);
    }

    private void mLoadInvalidCrypto() {
        mIvInformer.setImageResource(R.drawable.logo_red);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.app_login_incorrect);
        mIvPasswordChecker.setImageResource(R.drawable.auth_incorrect);
        mPbPassword.setVisibility(View.GONE);
        mIvPasswordChecker.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (br_authClientConnected != null && isRegistrated) {
            getActivity().unregisterReceiver(br_authClientConnected);
            isRegistrated = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (br_authClientConnected != null && isRegistrated) {
            getActivity().unregisterReceiver(br_authClientConnected);
            isRegistrated = false;
        }
    }

    /**
     * Scrolls the scroll view down to 100 pixels below the top edge of the login button; btnLogin
     * must already be found.
     */
    private final void focusOnView() {
        if (mScroll != null) {
            mScroll.scrollTo(0, btnLogin.getTop() + 100);
        }
    }

    /**
     * Saved-session login. The server public key is read from account 1 in the account manager,
     * and when it is present the encrypted request is built at once. Otherwise the key is fetched
     * with the device ID, stored on the current account and then used. Only timeouts count against
     * the retries: attempts runs 5, 4, 3, 2, 1, so five re-sends happen and the sixth timeout
     * stops. A non-success reply re-sends without using up an attempt.
     */
    private void altLoginProccess(final String login, final String session) {

        Log.d("TEstTempLogin", "altLoginProcess " + login);
        final String sessionKey = SUMApplication.app().getAccountManager().getAccount(1).getServerPublicKey().isPresent()
                ? SUMApplication.app().getAccountManager().getAccount(1).getServerPublicKey().get() : null;
        Log.d("sessionTest", "sessionKey: " + sessionKey);

        if (sessionKey != null) {
            Log.d("sessionTest", "908");
            createAltLoginRequest(login, session, sessionKey);
        } else {
            Log.d("sessionTest", "911");
            GetKeyUniqueRequest request = new GetKeyUniqueRequest();
            request.setDeviceUID(SUMApplication.app().getDeviceID());
            request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {

                private int attempts = 5;

                @Override
                public void onBackground(GetKeyUniqueResponse response) {
                    if (response.isSuccess()) {
                        SUMApplication.app().getAccountManager().getCurrentAccount().setServerPublicKey(response.getKey());
                        createAltLoginRequest(login, session, response.getKey());
                    } else {
                        // This request is the enclosing GetKeyUniqueRequest, whereas
                        // onResponseTimeOut uses its own parameter of the same name.
                        request.execute(app.getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    if (attempts-- > 0) {
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    }
                }

            });
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    }


    /**
     * Sends the login together with its saved session, encrypted to the server key as JSON by
     * EncryptHelper in Mode.NON, plus the device ID.
     */
    private void createAltLoginRequest(final String login, final String session, String pubKey) {
        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);
        request.setSession(ecryptor.plainText(session).publicECKey(pubKey).mode(Mode.NON).encryptToJSON());
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            private int attempt = 3;

            @Override
            public void onError(ALTLoginResponse response) {
                // attempt runs 3, 2, 1, so an error is retried three times and the fourth error
                // gives up. The fields are cleared, the current account loses its login and
                // session, and the saved session is removed from AutoLogin so that checkAutologin
                // will not try it again.
                if (attempt-- > 0) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                } else {
                    Log.d(TAG, response.toString());
                    setPasswordStartText();
                    getCurrentAccount().setLogin(null);
                    getCurrentAccount().setSessionID(null);
                    AutoLogin autologin = AutoLogin.getInstance();
                    autologin.remove(login);
                    Log.d(TAG, "else not succes Account size=" + autologin.getSavedAccounts());
                    SToast.showFast(SUMApplication.app().getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onBackground(ALTLoginResponse response) {
                // On background success, the plain session, the login and the current account's
                // stored server key are saved as a push account, after bootConnectionsHandler
                // drops any connection for that login. getServerPublicKey().get() requires the key
                // to be present on the current account.
                if (response.isSuccess()) {
                    SumPushAccount pushAccount = new SumPushAccount();
                    pushAccount.setSession(session);
                    pushAccount.setLogin(login);
                    pushAccount.setNodeKey(getCurrentAccount().getServerPublicKey().get());
                    pushAccount.setCurrentNode(getCurrentAccount().getCurrentNode());
                    bootConnectionsHandler.disconnectAccount(pushAccount.getLogin());
                    pushAccount.saveAccount();
                }
            }

            @Override
            public void onSuccess(ALTLoginResponse response) {
                // On UI success, the current account takes the login and session, and its
                // contacts, messages, push and SIP clients connect. The flow then joins the
                // password path at requestSecurityParams. All of this is skipped when the fragment
                // is detached.
                if (getActivity() != null && isAdded()) {
                    Log.d(TAG, response.toString());
                    getCurrentAccount().setLogin(login);
                    getCurrentAccount().setSessionID(session);
                    getCurrentAccount().getConnections().getContactsClient().connect();
                    getCurrentAccount().getConnections().getMessagesClient().connect();
                    getCurrentAccount().getConnections().getPushClient().connect();
                    getCurrentAccount().getConnections().getSipClient().connect();
                    requestSecurityParams();
                }
            }
        });
        Log.d("AltLoginRequest", "first time altloggin+ fragment");
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Fetches the security options and copies them onto the account captured when the request was
     * made, then opens the main activity. For each PIN type, an enabled option stores the PIN and
     * sets its status true, while a disabled one only sets the status false and leaves any earlier
     * PIN value in place. An error shows a toast and stays on this screen, and a timeout re-sends
     * through the current account's auth client.
     */
    private void requestSecurityParams() {
        final Account account = getCurrentAccount();
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onError(GetSecurityResponse response) {
                Log.d(TAG, "requestSecurityParams onError" + response.toString());
                SToast.showFast(SUMApplication.app().getString(R.string.something_went_wrong));
            }

            @Override
            public void onSuccess(GetSecurityResponse response) {
                Log.d(TAG, "requestSecurityParams onSuccess" + response.toString());
                SecurityOption securityOptions = response.getSecureData();
                account.setWEB(securityOptions.isWEB());
                account.setBlackBerry(securityOptions.isBLB());
                account.setWindows(securityOptions.isWIN());
                account.setWindowsPhone(securityOptions.isWPH());
                account.setMacOS(securityOptions.isMAC());
                account.setIos(securityOptions.isIOS());
                account.setAndroid(securityOptions.isAND());
                account.setLinux(securityOptions.isLIN());
                account.setAutoDetectEnabled(securityOptions.isPolicyAutoDetectDisable());

                Log.d("PlatformSecurity", securityOptions.toString());


                if (securityOptions.isAccessPinEnable()) {
                    account.setAppPinCode(securityOptions.getAccessPIN());
                    account.setAppPinCodeStatus(true);
                } else {
                    account.setAppPinCodeStatus(false);
                }

                if (securityOptions.isFakePinEnable()) {
                    account.setAppFakePin(securityOptions.getFakePin());
                    account.setAppFakePinStatus(true);
                } else {
                    account.setAppFakePinStatus(false);
                }

                if (securityOptions.isDestroyPinEnable()) {
                    account.setAppDestroyPin(securityOptions.getDestroyPIN());
                    account.setAppDestroyPinStatus(true);
                } else {
                    account.setAppDestroyPinStatus(false);
                }

                goToMainActivity();

            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        Log.d(TAG, "securparams request:" + request.toString());
        request.execute(account.getConnections().getAuthClient());
    }

    /**
     * True if any account in the account manager has exactly this login. The comparison is
     * case-sensitive, so callers pass lower-cased text. Null accounts and null logins are skipped,
     * and an empty list gives false.
     */
    public boolean isAccountLoggined(String login) {
        List<Account> allAcounts = SUMApplication.app().getAccountManager().getAllAccounts();
        for (Account account : allAcounts) {
            if (account != null && account.getLogin() != null && account.getLogin().equals(login))
                return true;
        }
        return false;
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * A lower-case letter first, then 3 to 31 lower-case letters, digits, hyphens or dots, so 4 to
     * 32 characters in all: anna.k passes, ab is too short, and 1anna fails on its first
     * character. matches() requires the whole text to fit, and since callers lower-case first,
     * upper-case input still passes.
     */
    public static boolean correctLoginSyntax(String text) {
        Pattern p = Pattern.compile("[a-z]{1}[a-z0-9-.]{3,31}");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Any 4 to 32 characters other than line terminators: abc fails and abcd passes.
     */
    public static boolean correctPasswordSyntax(String text) {
        Pattern p = Pattern.compile("^.{4,32}$");//. represents single character
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Removes the layout listener before unbinding. After unbind the bound view fields are null,
     * which is why callbacks that can arrive later test them or isAdded first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        unbinder.unbind();
    }
}
