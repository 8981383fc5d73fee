/*
 * Signs a user in by phone number, either by replaying a saved session or by proving the number
 * with an SMS code. When a login is started, the fragment first rejects numbers already held by an
 * account. It then looks for a stored autologin session: with one, it encrypts that session under
 * the server's public key and sends an alternative login. Without one, it checks that the account
 * exists, asks the server for an SMS, and waits for a six-character code (typed in or delivered by
 * a "REGSMS" broadcast). It then sends that code with a fresh random password, authenticates with
 * the same password, and loads the security options. Both routes end by opening MainActivity and
 * finishing the host activity.
 */
package im.sum.viewer.account.manager;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.connections.AccountConnections;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.recovery.GetDataRequest;
import im.sum.data_types.api.recovery.GetDataResponse;
import im.sum.data_types.api.recovery.PStartRequest;
import im.sum.data_types.api.recovery.StartResponse;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.SmsAuthDialog;
import im.sum.viewer.dialogs.YesNoDialog;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * The login button, scroll view and progress views belong to the host activity and are shared with
 * it. Which click listener sits on the button (loginListener or startListener) decides which stage
 * the next tap runs.
 */
public class MultiAuthPhoneFragment extends Fragment {

    private static final String TAG = MultiAuthPhoneFragment.class.getCanonicalName();

    private SmsAuthDialog smsAuthDialog;
    private EncryptHelper ecryptor = new EncryptHelper();

    private YesNoDialog confirmDialog;

    private EditText etTelephone;
    private EditText etSmsPin;

    private BroadcastReceiver brGetSms;
    private TextView mTvNotReceveSms, mTvLoginInform;
    private Button btnLogin;
    private ImageView mIvInformer;
    private ProgressBar mPbLoginProgress;
    private ScrollView mScrollView;
    private LinearLayout mLlSmsNotReceice;
    private View mFragmentView;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private AutoLogin autologin;
    private ImageView mIvLoginProgress;
    /**
     * Receives the activity-owned views directly; onCreateView only looks them up itself when
     * btnLogin is still null.
     */
    public MultiAuthPhoneFragment(Button btnLogin, ScrollView mScrollView, ImageView
            mIvLoginProgress, ProgressBar mPbLoginProgress) {
        this.btnLogin = btnLogin;
        this.mScrollView = mScrollView;
        this.mIvLoginProgress = mIvLoginProgress;
        this.mPbLoginProgress = mPbLoginProgress;
    }

    /**
     * Used when the system builds the fragment again after a restart of its activity; the views
     * are then taken from the activity in onCreateView.
     */
    public MultiAuthPhoneFragment() {
    }

    /**
     * Builds the phone form and connects every listener. It reads the device's own number only
     * when READ_SMS is granted, so that the field can be prefilled. It also registers the SMS
     * receiver, so each call adds a receiver that onDestroy later removes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mFragmentView = inflater.inflate(R.layout.fragment_auth_with_phone, null);
        etTelephone = (EditText) mFragmentView.findViewById(R.id.etTelephone);
        etSmsPin = (EditText) mFragmentView.findViewById(R.id.etSmsCode);
        mLlSmsNotReceice = (LinearLayout) mFragmentView.findViewById(R.id.llNotReceveSmsLayout);
        mTvNotReceveSms = (TextView) mFragmentView.findViewById(R.id.tvNotRecevedSmsAuth);
        mTvLoginInform = (TextView) getActivity().findViewById(R.id.mTvInformer);
        mIvInformer = (ImageView) getActivity().findViewById(R.id.mIvInformer);
        // A null btnLogin means the no-argument constructor was used, so the four shared views are
        // fetched from the activity by id.
        if (btnLogin == null) {
            btnLogin = (Button) getActivity().findViewById(R.id.loginButton);
            mScrollView = (ScrollView) getActivity().findViewById(R.id.mScrollView);
            mIvLoginProgress = (ImageView) getActivity().findViewById(R.id.mIvLoginProgress);
            mPbLoginProgress = (ProgressBar) getActivity().findViewById(R.id.mPbLoginProgress);
        }
        smsAuthDialog = new SmsAuthDialog(getActivity(),btnLogin);
        confirmDialog = new YesNoDialog(getActivity(),
                getString(R.string.sum_warning),
                getString(R.string.sum_security_warning), OkListener);
    // getLine1Number runs only after the READ_SMS check passes in one of the two branches;
    // otherwise phoneNumber stays null and the field starts empty.
    TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        if(PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_SMS)){
            phoneNumber= tMgr.getLine1Number();
        }else {
            PermissionHelper.getPermission(getActivity(),
                    Manifest.permission.READ_SMS, 1010);
            if(PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_SMS)) {
                phoneNumber = tMgr.getLine1Number();
            }
        }
        etSmsPin.setCursorVisible(true);
        mTvNotReceveSms.setOnClickListener(loginListener);
        btnLogin.setOnClickListener(loginListener);
        autologin=AutoLogin.getInstance();
        createSmsReceiver();
        // The listener is kept in a field so that onDestroy can pass the same instance to
        // removeGlobalOnLayoutListener. It scrolls only while the keyboard is shown and the
        // fragment is still attached.
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                if(isAdded() && getActivity().getResources().getConfiguration().keyboardHidden==
                        Configuration.KEYBOARDHIDDEN_NO) {
                    focusOnView();
                }
            }
        });
        if(isAdded()){
            // A number longer than four characters counts as usable and enables the button at
            // once; shorter or missing numbers leave the button to etTelephoneTW.
            if (phoneNumber != null && phoneNumber.length() > 4) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_style);
                // Strips every '+' and puts exactly one in front, so both "4912345678901" and
                // "+4912345678901" become "+4912345678901".
                etTelephone.setText("+" + phoneNumber.replace("+", ""));
                etTelephone.addTextChangedListener(etTelephoneTW);
            } else {
                etTelephone.addTextChangedListener(etTelephoneTW);
            }
        }

        // Tapping an empty field inserts "+" and puts the cursor at index 1, after the sign, so
        // typing continues after it.
        etTelephone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(etTelephone.getText().toString().length()<1){
                    etTelephone.setText("+");
                    Editable etext =  etTelephone.getText();
                    Selection.setSelection(etext, 1);
                }
            }
        });

        return mFragmentView;
    }

    /**
     * The receiver fills in the code, marks the SMS as received and switches the button to
     * startListener, so the next tap submits the code without the user typing it.
     */
    private  void createSmsReceiver(){
        brGetSms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each view and the "message" extra are checked first, because a broadcast can
                // arrive after the fragment has lost its activity or before its views exist.
                if(getActivity()!=null && etSmsPin!=null && mTvNotReceveSms!=null && btnLogin!=null && intent.getStringExtra("message")!=null) {
                    // Newlines are removed so that a message like "123456\n" becomes the
                    // six-character code that etSmsTW and startRequest expect.
                    String sms = intent.getStringExtra("message").replace("\n", "");
                    etSmsPin.setText(sms);
                    mTvNotReceveSms.setEnabled(false);
                    mTvNotReceveSms.setText(context.getString(R.string.multi_phone_sms_received));
                    smsAuthDialog.onReceive(sms);
                    btnLogin.setOnClickListener(startListener);
                    mDismissWaitingProcess();
                }
            }
        };

    IntentFilter filter = new IntentFilter("REGSMS");

        // From API 33 a flag must be given; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(brGetSms, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(brGetSms, filter);
        }
    }

    /**
     * The scroll is posted to a Handler so that it runs after the current layout pass, when
     * btnLogin.getBottom() has its new value; the view is scrolled 20 pixels past the button's
     * bottom edge.
     */
    private final void focusOnView(){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(mScrollView!=null)
                    mScrollView.scrollTo(0, btnLogin.getBottom()+20);
            }
        });
    }

    /**
     * Swaps the spinner for the static icon; showWaitingProcess does the reverse, and most success
     * and error paths call this one to end a waiting state.
     */
    private void mDismissWaitingProcess() {
        mIvLoginProgress.setVisibility(View.VISIBLE);
        mPbLoginProgress.setVisibility(View.GONE);
    }

    /**
     * Enables the "SMS not received" link and the login button again on every resume, whatever
     * state they were left in.
     */
    @Override
    public void onResume(){
       super.onResume();
        mTvNotReceveSms.setEnabled(true);
    btnLogin.setEnabled(true);
    }

    /**
     * Removes the layout listener and unregisters brGetSms; unregisterReceiver runs after
     * super.onDestroy but still needs getActivity() to be non-null.
     */
    @Override
    public void onDestroy(){

        getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDestroy();
        getActivity().unregisterReceiver(brGetSms);
    }

    /**
     * Entry point for each login attempt, reached from the button, the "not received" link, the
     * SMS dialog and the warning dialog's OK. Its result depends on the field text: a login that
     * is already open stops here, one with a saved session takes the alt-login route, and any
     * other goes to the SMS route.
     */
    void loginingStart() {
        String session = null;
        mShowNotReceiced();
        showWaitingProcess();
        String login = etTelephone.getText().toString();
        if (isAccountLoggined(login)) {
            handleErrorMessage(getString(R.string.is_phone_loggined));
            mDismissWaitingProcess();
        } else {
            // getSession is asked only when the autologin store has entries; otherwise session
            // stays null and the SMS route is chosen.
            if (!autologin.isEmpty()) {
                session = autologin.getSession(login);
            }
            if (session == null) {
                Log.d(TAG, "recoveryRequest");
                recoveryRequest(login);
            } else {
                Log.d(TAG, "createAltLoginRequest");
                // The button is disabled for the alt-login route; the error paths there re-enable
                // it.
                btnLogin.setEnabled(false);
                altLoginProccess(login,session);
            }
        }
    }

    private void showWaitingProcess() {
        mIvLoginProgress.setVisibility(View.GONE);
        mPbLoginProgress.setVisibility(View.VISIBLE);
    }

    /**
     * First step of the SMS route. It shows the SMS dialog and switches the form to code entry
     * before any reply arrives. It then sends UExistRequest and, only when the login exists, a
     * GetDataRequest for the same login and device id.
     */
    private void recoveryRequest(final String login) {
        Log.d(TAG, "recoveryRequest");
        smsAuthDialog.show();
        smsAuthDialog.setSendSmsListener(loginListener);
        btnLogin.setEnabled(false);
        mShowSmsElements();
        btnLogin.setBackgroundResource(R.drawable.button_unclicable_style);
        UExistRequest uexistRequest = new UExistRequest();
        uexistRequest.setParameters(UExistRequest.Struct.LOGIN,login);
        uexistRequest.setCallBack(new AbstractInvoker<UExistResponse>() {
            @Override
            public void onSuccess(UExistResponse response) {
                super.onSuccess(response);
                if(response.isExist()){
                    // The login is stored here because startListener later reads loginField, not
                    // the text field, when it submits the code.
                    loginField=login;
                    GetDataRequest recovery = new GetDataRequest();
                    smsAuthDialog.showResult(SUMApplication.app().getResources().getString(R.string.sum_send_sms_help));

                    recovery.setParameters(GetDataRequest.Struct.DEVICEUID,SUMApplication.app().getDeviceID());
                    recovery.setParameters(GetDataRequest.Struct.LOGIN,login);
                    recovery.setCallBack(new AbstractInvoker<GetDataResponse>() {
                        @Override
                        public void onSuccess(GetDataResponse response) {
                            Log.d(TAG,"Success:"+response.toString());
                            // Starts the dialog's countdown only once the server has accepted the
                            // data request.
                            smsAuthDialog.startTimer();
                        }

                        @Override
                        public void onError(GetDataResponse response) {
                            Log.d(TAG,"Error:"+response.toString());
                            smsAuthDialog.handleErrorMessage(response);
                            // Both the dialog and the fragment's own informer show the error, and
                            // the form returns to the phone stage.
                            handleErrorMessage(response);
                            mHideSmsElements();
                        }
                    });
                    recovery.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }else{
                    smsAuthDialog.handleErrorMessage(getString(R.string.phone_account_not_exist));
                    handleErrorMessage(getString(R.string.phone_account_not_exist));
                    mHideSmsElements();
                    mDismissWaitingProcess();
                }
            }
            @Override
            public void onError(UExistResponse response) {
                super.onError(response);
                SToast.showFast(getResources().getString(R.string.connect_problem));
                mHideSmsElements();
                mDismissWaitingProcess();
                mShowNotReceiced();
            }
            // A timeout re-sends the same request on the register client with no limit on the
            // number of attempts.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
            }
        });
        Log.d(TAG,"UserExist request");
        uexistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());

    }
    /**
     * Switches the form to code entry and adds etSmsTW, which mHideSmsElements removes again when
     * the form goes back.
     */
    private void mShowSmsElements() {
        mLlSmsNotReceice.setVisibility(View.VISIBLE);
        etSmsPin.setVisibility(View.VISIBLE);
        btnLogin.setText(" "+getString(R.string.enter));
        etSmsPin.addTextChangedListener(etSmsTW);
    }
    /**
     * Set in recoveryRequest once the account is known to exist; read by startListener for the
     * start request.
     */
    private String loginField;
    /**
     * Sends the SMS code with a new 30-character random password. The same password is captured by
     * the callback and passed to authRequest, so the authentication uses the password the server
     * just received. The request is built with the server key held in cp.
     */
    private void startRequest(final String login, CryptoParameters cp) {
        PStartRequest startrequest = new PStartRequest(cp);
        final String password = RandomGenerator.getSalt(30);
        startrequest.setDeviceUID(SUMApplication.app().getDeviceID());
        startrequest.setParameters("login",login);
        startrequest.setPassword(password);
        startrequest.setParameters("smspin",etSmsPin.getText().toString());

        startrequest.setCallBack(new AbstractInvoker<StartResponse>() {
            @Override
            public void onSuccess (StartResponse response){
                Log.d("startRequest",response.toString());
                authRequest(login,password);
            }

            @Override
            public void onError (StartResponse response){
                super.onError(response);
                if(getActivity()!=null) {
                    btnLogin.setEnabled(true);
                    mTvNotReceveSms.setOnClickListener(loginListener);
                    mTvNotReceveSms.setEnabled(true);
                    handleErrorMessage(response);
                    Log.d("startRequest", response.toString());
                    // The security warning dialog appears only when the error has no comment; its
                    // OK button runs loginingStart again from the start.
                    if (!response.isCommentPresent())
                        confirmDialog.show();
                    mDismissWaitingProcess();
                }
            }
        });
        Log.d("startRequest",startrequest.toString());
        startrequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    /**
     * Runs the authentication with the login and generated password. On success it records the
     * login and session on the current account and, when autologin is enabled, saves the session
     * so that the next loginingStart for this number takes the alt-login route. It then loads the
     * security options with isPinCheck false.
     */
    private void authRequest(final String login, String password){
        AuthInvoker invoker = new AuthInvoker(login, password) {
            @Override
            public void onSuccessLogin(LoginResponse response) {
                Log.d("Logining", "onSuccessLogin: "+response.toString());
                SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(login);
                SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(response.getSession());

                if(SUMApplication.isAutoLoginEnabled())
                    autologin.writeData(login,response.getSession());
                requestSecurityParams(false);
            }
            @Override
            public void onSuccessLoginBackGround(LoginResponse response) { }

            @Override
            public void onErrorLogin(LoginResponse response) {
                mDismissWaitingProcess();
                mHideSmsElements();
                handleErrorMessage(response);
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }
        };
        invoker.beginAuthentication();
    }
    /**
     * Shared by the login button, the "not received" link and the SMS dialog, so any of them
     * restarts the whole flow through loginingStart.
     */
    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginingStart();
        }
    };

    /**
     * Used for replies other than LoginResponse. It always resets the link and the spinner, then
     * maps the comment "Blocked" and "!CorrectSMSPin" to their own messages and a missing comment
     * to a connection failure. Any other comment changes nothing further.
     */
    private void handleErrorMessage(AbstractJMessage response) {
        String message = response.getParameter("comment");
        mShowNotReceiced();
        mDismissWaitingProcess();
        if (message != null) {
            if(message.equals("Blocked")){
                mLoadSomeErrorComment(getString(R.string.multi_phone_blocked));
            }else if(message.equals("!CorrectSMSPin")){
                mLoadIncorrectSms();
            }
        } else {
            mLoadSomeErrorComment(getString(R.string.connection_failed));
        }
    }

    /**
     * Runs only while the fragment is attached, because it needs resources and activity-owned
     * views.
     */
    void mLoadSuccessAuth() {
        if (isAdded() && getActivity() != null) {
            mTvLoginInform.setText(R.string.success_login_message);
            mIvInformer.setImageResource(R.drawable.information_success);
            mTvLoginInform.setTextColor(getResources().getColor(R.color.message_main_color));
            btnLogin.setText(R.string.continue_login);
            mIvLoginProgress.setVisibility(View.GONE);
            btnLogin.setBackgroundResource(R.drawable.button_single_style);
        }
    }

    /**
     * Returns the form to the phone stage and puts loginListener back on the button, so the next
     * tap starts a new attempt.
     */
    private void mHideSmsElements() {
        mLlSmsNotReceice.setVisibility(View.GONE);
        etSmsPin.setVisibility(View.GONE);
        btnLogin.setText(R.string.sum_login);
        btnLogin.setOnClickListener(loginListener);
        etSmsPin.removeTextChangedListener(etSmsTW);
    }

    /**
     * Compares the comment exactly, in order. "UnregisteredDevice" shows nothing, and "Ban" starts
     * the countdown with the response's ban time. An unknown comment such as "Expired" is shown as
     * "EXPIRED" through mLoadSomeErrorComment, and a missing comment shows nothing.
     */
    private void handleErrorMessage(LoginResponse response) {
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
            } else if (!message.contentEquals("UnregisteredDevice")) {
                if (message.contentEquals("SOFTWAREVERSIONFAILED")) {
                    mLoadInvalidVersion();
                } else {
                    mLoadSomeErrorComment(message);
                }
            }
        }
    }
    /**
     * Every edit puts loginListener back, so changing the number after the code stage starts over.
     * The button is enabled only when Utils.isPhoneNumberValid agrees and the text has more than
     * 11 characters: "+49123456789" (12) can pass, "+4912345678" (11) cannot.
     */
    TextWatcher etTelephoneTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            btnLogin.setOnClickListener(loginListener);

            if (Utils.isPhoneNumberValid(etTelephone.getText().toString()) &&
                    etTelephone.getText().toString().length() > 11) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_style);
            } else {
                btnLogin.setClickable(false);
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.button_unclicable_style);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Submits the code. The tapped view is disabled first so that a second tap cannot send a
     * second request. A server key already on the account is used directly; otherwise
     * GetKeyUniqueRequest fetches one on the auth client. That fetched key goes only into this
     * request's CryptoParameters and is not stored on the account.
     */
    View.OnClickListener startListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            showWaitingProcess();
            Optional<String> sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
            if (sessionKey.isPresent()) {
                CryptoParameters cp = new CryptoParameters();
                cp.setPublicJSONKey(sessionKey.get());
                startRequest(loginField, cp);
            }
            else {
                GetKeyUniqueRequest getKeyRequest = new GetKeyUniqueRequest();
                getKeyRequest.setDeviceUID(SUMApplication.app().getDeviceID());
                getKeyRequest.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                    @Override
                    public void onSuccess(GetKeyUniqueResponse response) {
                        CryptoParameters cp = new CryptoParameters();
                        cp.setPublicJSONKey(response.getKey());
                        startRequest(loginField, cp);
                    }
                    @Override
                    public void onError(GetKeyUniqueResponse response) {
                        handleErrorMessage(response);
                        // Only the key fetch failure re-enables the tapped view here; failures of
                        // the later start request re-enable btnLogin in startRequest.
                        v.setEnabled(true);
                    }
                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    }
                });
                getKeyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        }
    };
    /**
     * A code of exactly six characters enables the button with startListener; any other length,
     * e.g. "12345" or "1234567", disables it and restores loginListener.
     */
    TextWatcher etSmsTW = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (etSmsPin.getText().toString().length() != 6) {
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.button_unclicable_style);
                btnLogin.setOnClickListener(loginListener);
            } else {
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_style);
                btnLogin.setOnClickListener(startListener);
                mDismissWaitingProcess();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Passed to confirmDialog in onCreateView; confirming restarts the login through
     * loginingStart.
     */
    public Runnable OkListener = new Runnable() {
        @Override
        public void run() {
            loginingStart();
        }
    };
    private void mShowNotReceiced() {
            mTvNotReceveSms.setText(R.string.not_receved_sms);
            mTvNotReceveSms.setEnabled(true);
    }
    /**
     * The comment is shown in upper case, so a server comment reaches the user as "SOME TEXT".
     */
    void mLoadSomeErrorComment(String comment) {
            mIvInformer.setImageResource(R.drawable.information_error);
            mTvLoginInform.setTextColor(Color.RED);
            mTvLoginInform.setText(comment.toUpperCase());
    }

    void mLoadIncorrectSms() {
            mIvInformer.setImageResource(R.drawable.information_error);
            mTvLoginInform.setTextColor(Color.RED);
            mTvLoginInform.setText(getString(R.string.failed_message_code));
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    void mLoadIncorectOSServiceFragment() {
        mIvInformer.setImageResource(R.drawable.information_error);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.failed_os_singleinstance);
    }
    void mLoadInvalidOSVersion(){
        mIvInformer.setImageResource(R.drawable.information_error);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.failed_os_update);
    }
    void mLoadInvalidDeviceData(){
        mIvInformer.setImageResource(R.drawable.information_error);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.failed_autorize_device);
    }

    void mLoadAccountDisabled(){
        mIvInformer.setImageResource(R.drawable.information_error);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.failed_disabled_account);
    }

    /**
     * Locks the phone field, the login button and the two activity buttons for the ban time,
     * ticking once a second. Each tick shows the whole seconds left, e.g. 61500 ms left shows the
     * access_blocked text followed by 61. onFinish unlocks them all and sets the "ok" icon.
     */
    void mBanDisplay(long millis) {
        final Button mBtnPhoneAuth = (Button) getActivity().findViewById(R.id.btnPhoneAuth);
        final Button mBtnSignIn = (Button) getActivity().findViewById(R.id.loginButton);
        final String accessBlocked = getActivity().getResources().getString(R.string.access_blocked);
        CountDownTimer downTimer = new CountDownTimer(millis, 1000) {

            public void onTick(long millisUntilFinished) {
                mTvLoginInform.setText(accessBlocked + millisUntilFinished / 1000);
                mIvInformer.setImageResource(R.drawable.information_error);
                mTvLoginInform.setTextColor(Color.RED);
                etTelephone.setEnabled(false);
                btnLogin.setEnabled(false);
                mBtnPhoneAuth.setEnabled(false);
                mBtnSignIn.setEnabled(false);
            }

            public void onFinish() {
                mIvInformer.setImageResource(R.drawable.information_ok);
                btnLogin.setEnabled(true);
                etTelephone.setEnabled(true);
                mBtnPhoneAuth.setEnabled(true);
                mBtnSignIn.setEnabled(true);
            }
        };
        downTimer.start();

    }

    void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.information_error);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.failed_software_update);
    }
    /**
     * Draws each character independently from choices with a shared SecureRandom, so getSalt(30)
     * yields 30 letters or digits.
     */
    static class RandomGenerator {


        static Random r = new SecureRandom();
        static char[] choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890"
                .toCharArray();

        public static String getSalt(int len) {
            StringBuilder salt = new StringBuilder(len);
            for (int i = 0; i < len; i++)
                salt.append(choices[r.nextInt(choices.length)]);
            return salt.toString();
        }

    }
    /**
     * Second route, used when autologin holds a session. It uses the cached server public key when
     * present. Otherwise it fetches one on the auth client and stores it on the account from
     * onBackground, so later calls take the direct branch. On either path createAltLoginRequest
     * then sends the encrypted session.
     */
    public void altLoginProccess(final String login, final String session) {
        Optional<String> sessionKey =
                SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
            if (sessionKey.isPresent()) {
                createAltLoginRequest(login, session, sessionKey.get());
            } else {
                GetKeyUniqueRequest request = new GetKeyUniqueRequest();
                request.setDeviceUID(SUMApplication.app().getDeviceID());
                request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {

                    // This count belongs to one callback. Five timeouts re-send the request and
                    // the sixth goes to onAltLoginTimeOut. An onError call ends the attempt and
                    // shows the error.
                    private int attempts = 5;

                    @Override
                    public void onBackground(GetKeyUniqueResponse response) {
                        // Only a successful reply stores the key and sends the login; an
                        // unsuccessful one does nothing here.
                        if (response.isSuccess()) {
                            SUMApplication.app().getAccountManager().getCurrentAccount().setServerPublicKey(response.getKey());
                            createAltLoginRequest(login, session, response.getKey());
                        }
                    }
                    @Override
                    public void onError(GetKeyUniqueResponse response) {
                       handleErrorMessage(response);
                       btnLogin.setEnabled(true);
                    }
                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        if (attempts-- > 0) {
                            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                        } else {
                            onAltLoginTimeOut(request);
                        }
                    }
                });
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

    }
    /**
     * Reached after the key fetch has timed out on every retry. It logs the request and reconnects
     * the balance client, without changing the form.
     */
    private void onAltLoginTimeOut(AbstractJMessage request) {
        Log.d(TAG, "onAltLoginTimeOut " + request);
        SUMApplication.app().getAccountManager().getCurrentAccount().
                getConnections().getBalanceClient().connect();

    }

    /**
     * Sends the saved session encrypted under the server's public EC key as JSON, while the
     * account keeps the plain session. On success it marks the login as successful and connects
     * the contacts, messages, SIP and push clients. It then loads security options with isPinCheck
     * true. On error it clears the login and session from the current account and lets the user
     * retry.
     */
    public void createAltLoginRequest(final String login, final String session, String pubKey) {
        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);
        request.setSession(ecryptor.plainText(session).publicECKey(pubKey).mode(Mode.NON).encryptToJSON());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            @Override
            public void onSuccess(ALTLoginResponse response) {
                Log.d("ALTLOGIN", "altlogin " +   response.isSuccess());
                getCurrentAccount().setLogin(login);
                getCurrentAccount().setSessionID(session);
                mLoadSuccessAuth();
                mDismissWaitingProcess();
                getConnections().getContactsClient().connect();
                getConnections().getMessagesClient().connect();
                getConnections().getSipClient().connect();
                getConnections().getPushClient().connect();
                requestSecurityParams(true);
            }
            @Override
            public void onError(ALTLoginResponse response) {
                SUMApplication.app().getAccountManager().
                        getCurrentAccount().setLogin(null);
                SUMApplication.app().getAccountManager().
                        getCurrentAccount().setSessionID(null);
                SToast.showFast(SUMApplication.app().getString(R.string.problem_autologin));
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // Timeouts re-send the same alt-login request on the auth client with no limit.
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        });
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }
    private AccountConnections getConnections() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
    }
        /**
         * Copies the server's platform flags and the access, fake and destroy PINs onto the
         * current account. A PIN value is stored only when its enable flag is set, and otherwise
         * just its status is set to false. It then opens MainActivity and finishes the host
         * activity. isPinEnabled carries the server's access-PIN flag only when isPinCheck is true
         * (alt login); after SMS login it is always false.
         */
        private void requestSecurityParams(final boolean isPinCheck) {
            GetSecurityRequest request = new GetSecurityRequest();
            request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
                @Override
                public void onSuccess(GetSecurityResponse response) {
                    SecurityOption securityOptions = response.getSecureData();
             Log.d("requestSecurityParams", "Success");
                    getCurrentAccount().setWEB(securityOptions.isWEB());
                    getCurrentAccount().setBlackBerry(securityOptions.isBLB());
                    getCurrentAccount().setWindows(securityOptions.isWIN());
                    getCurrentAccount().setWindowsPhone(securityOptions.isWPH());
                    getCurrentAccount().setMacOS(securityOptions.isMAC());
                    getCurrentAccount().setIos(securityOptions.isIOS());
                    getCurrentAccount().setAndroid(securityOptions.isAND());
                    getCurrentAccount().setLinux(securityOptions.isLIN());
                    getCurrentAccount().setAutoDetectEnabled(securityOptions.isPolicyAutoDetectDisable());

                    Log.d("PlatformSecurity", securityOptions.toString());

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
                    // The screen switch needs an attached activity; without one the options are
                    // still saved and only a log line is written.
                    if (getActivity() != null) {
                        Log.d("requestSecurityParams", "Activity is not null");
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        if(isPinCheck)
                            intent.putExtra("isPinEnabled", securityOptions.isAccessPinEnable());
                        else
                            intent.putExtra("isPinEnabled", false);

                        intent.putExtra("isUniqLogin", false);
                        // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves MainActivity in
                        // place of the login screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("autologin",true);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        Log.d("requestSecurityParams", "Activity is null");
                    }
                }

                @Override
                public void onError(GetSecurityResponse response) {
                    Log.d("requestSecurityParams", "onError");
                    if (getActivity() != null) {
                        handleErrorMessage(response);
                        btnLogin.setEnabled(true);
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d("requestSecurityParams", "onResponseTimeOut");
                    // Timeouts re-send on the auth client with no limit.
                    request.execute(getCurrentAccount().getConnections().getAuthClient());
                }
            });
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    /**
     * Shows a plain string as an error; a null message leaves the informer as it is.
     */
    private void handleErrorMessage(String message) {
        if (message != null) {
            mLoadSomeErrorComment(message);
        }
    }

    /**
     * Scans all accounts and returns true at the first exact, case-sensitive login match, skipping
     * null accounts and logins; "+4912345678901" and "4912345678901" count as different.
     */
    public boolean isAccountLoggined(String login) {
        boolean result = false;
        List<Account> allAcounts = SUMApplication.app().getAccountManager().getAllAccounts();
        for (Account account : allAcounts) {
            if (account!=null && account.getLogin()!=null && account.getLogin().equals(login)) {
                result= true;
                break;
            }
        }
        return result;
    }
}
