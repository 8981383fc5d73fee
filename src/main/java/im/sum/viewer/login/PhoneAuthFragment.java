/*
 * Drives phone-number sign-in, either by replaying a stored session or by confirming an SMS PIN
 * and then logging in with a newly generated password. Tapping the button runs loginingStart. If
 * AutoLogin holds a session for the typed number, altLoginProcess sends that session encrypted
 * with the server key. Otherwise recoveryRequest checks that the user exists and asks the server
 * to text a PIN. A six-digit PIN, typed or delivered by the "REGSMS" broadcast, switches the
 * button to startListener, which runs GetKeyUnique, then PStart, then authRequest. Both paths end
 * in requestSecureParams, which fills the current Account and opens MainActivity.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Random;

/**
 * Most of the widgets it drives are looked up with getActivity().findViewById, so it expects to
 * sit in an activity whose layout has those ids, next to its own inflated fragment_sign_up_phone
 * layout.
 */
public class PhoneAuthFragment extends Fragment {

    private static final String TAG = PhoneAuthFragment.class.getCanonicalName();
    private EditText etSmsPin;
    private BroadcastReceiver brGetSms;
    private Button btnLogin;
    private EditText etTelephone;
    /**
     * Set only when the server confirms that the user exists, and read later by startListener when
     * it sends the PIN; it is null until that check succeeds.
     */
    private String loginField;

    private ImageView mIvInformer;
    private TextView mTvLoginInform;
    private ImageView mIvLoginProgress;

    private View mFragmentView;
    /**
     * Request code passed to PermissionHelper; onRequestPermissionsResult reacts to this code
     * only.
     */
    private final int PERMISSION_REQUEST_READ_SMS = 1003;
    /**
     * Request code for the phone-state permission; no branch in onRequestPermissionsResult handles
     * it.
     */
    private final int PERMISSION_REQUEST_READ_PHONE_STATE = 1004;
    /**
     * Fluent encrypt builder, used only by createAltLoginRequest to wrap the stored session.
     */
    private EncryptHelper ecryptor = new EncryptHelper();
    /**
     * Device line number, read only in onCreateView and only when both permissions were already
     * granted; null if it was not read or the device reports none.
     */
    String mPhoneNumber;
    private LinearLayout mLlSmsNotReceice;
    private TextView mTvNotReceveSms;
    private SmsAuthDialog smsAuthDialog;
    private YesNoDialog confirmDialog;
    private ProgressBar mPbLoginProgress;
    private ScrollView mScrollView;
    /**
     * Shared store of sessions keyed by login; loginingStart reads it and onSuccessLoginBackGround
     * writes to it.
     */
    private AutoLogin autologin;
    /**
     * Kept in a field so onDestroy can hand the same listener instance back for removal.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public PhoneAuthFragment() {    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button, scroll view, progress widgets and informer all belong to the host activity's
        // layout, not to the view inflated here.
        btnLogin = (Button) getActivity().findViewById(R.id.btnSignIn);
        mScrollView = (ScrollView) getActivity().findViewById(R.id.sv_main);
        mIvLoginProgress = (ImageView) getActivity().findViewById(R.id.iv_login_progress);
        mPbLoginProgress = (ProgressBar) getActivity().findViewById(R.id.pb_login_progress);
        mFragmentView = inflater.inflate(R.layout.fragment_sign_up_phone, null);
        etTelephone = (EditText) mFragmentView.findViewById(R.id.etTelephone);
        etSmsPin = (EditText) mFragmentView.findViewById(R.id.etSmsPin);
        mLlSmsNotReceice = (LinearLayout) mFragmentView.findViewById(R.id.llSmsNotReceive);
        mTvNotReceveSms = (TextView) mFragmentView.findViewById(R.id.tvNotReceveSms);
        mTvLoginInform = (TextView) getActivity().findViewById(R.id.tv_informer);
        mIvInformer = (ImageView) getActivity().findViewById(R.id.iv_informer);
        mTvLoginInform.setTextColor(this.getResources().getColor(R.color.login_txt_info));
        // The dialog gets the login button so it can act on it while the SMS step is open.
        smsAuthDialog = new SmsAuthDialog(getActivity(), btnLogin);
        // Confirming this dialog runs OkListener, which restarts the whole login flow.
        confirmDialog = new YesNoDialog(getActivity(), getString(R.string.res_message), getString(R.string.are_you_sure), OkListener);
        // Permission requests are asynchronous, so the check below succeeds only when both
        // permissions were granted before this view was created.
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_SMS, PERMISSION_REQUEST_READ_SMS);
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, PERMISSION_REQUEST_READ_PHONE_STATE);
        // Both permissions must be held before getLine1Number is called.
        if ((PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)) &&
                (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE))) {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
        }
        etSmsPin.setCursorVisible(true);
        mTvNotReceveSms.setOnClickListener(loginListener);
        btnLogin.setOnClickListener(loginListener);
        autologin = AutoLogin.getInstance();
        // Registered here and unregistered in onDestroy.
        createSmsReceiver();
        mFragmentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isAdded()) {
                            // Whenever layout changes and the configuration reports the keyboard
                            // as not hidden, the scroll view is moved so the login button stays in
                            // view.
                            if (getActivity().getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
                                focusOnView();
                            }
                        }
                    }
                });

        if (isAdded()) {
            // Prefills the field with a leading plus. For example, "12345678901" or "+12345678901"
            // both become "+12345678901". The watcher is attached only after setText, so it does
            // not check the prefilled text; the button is enabled directly instead.
            if ((mPhoneNumber != null) && (mPhoneNumber.length() > 4)) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.shape_button_default);
                etTelephone.setText("+" + mPhoneNumber.replace("+", ""));
                etTelephone.addTextChangedListener(etTelephoneTW);
            } else
                etTelephone.addTextChangedListener(etTelephoneTW);
        }
        // Tapping an empty field inserts "+" and places the cursor after it, at index 1, so the
        // user only types digits.
        etTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etTelephone.getText().toString().length() < 1) {
                    etTelephone.setText("+");
                    Editable etext = etTelephone.getText();
                    Selection.setSelection(etext, 1);
                }
            }
        });
        return mFragmentView;
    }

    /**
     * Repeats the prefill from onCreateView once SMS access is granted; mPhoneNumber still holds
     * only what onCreateView read.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_SMS:
                // The result is ignored when it is empty, denied, or arrives after the fragment
                // left its activity.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && isAdded()) {
                    if ((mPhoneNumber != null) && (mPhoneNumber.length() > 4)) {
                        btnLogin.setClickable(true);
                        btnLogin.setEnabled(true);
                        btnLogin.setBackgroundResource(R.drawable.shape_button_default);
                        etTelephone.setText("+" + mPhoneNumber.replace("+", ""));
                        etTelephone.addTextChangedListener(etTelephoneTW);
                    } else
                        etTelephone.addTextChangedListener(etTelephoneTW);
                }
                break;
        }
    }


    /**
     * Builds the receiver for the app's "REGSMS" broadcast, which carries the PIN text in the
     * "message" extra, and registers it with the activity.
     */
    private void createSmsReceiver() {
        brGetSms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The field checks guard broadcasts that arrive before the views exist; a
                // broadcast with no "message" extra is ignored.
                if ((etSmsPin != null) && (mTvNotReceveSms != null) && (btnLogin != null) && intent.getStringExtra("message") != null) {
                    // Newlines are stripped so a PIN such as "123456\n" fits the six-character
                    // check in etSmsTW.
                    String sms = intent.getStringExtra("message").replace("\n", "");
                    // setText also triggers etSmsTW if it is attached, which sets the same
                    // listener when the text is six characters long.
                    etSmsPin.setText(sms);
                    mTvNotReceveSms.setEnabled(false);
                    mTvNotReceveSms.setText(context.getString(R.string.waiting_pending));
                    smsAuthDialog.onReceive(sms);
                    // The next button press submits the PIN rather than requesting another SMS.
                    btnLogin.setOnClickListener(startListener);
                    mDismissWaitingProcess();
                }
            }
        };
        IntentFilter filter = new IntentFilter("REGSMS");
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(brGetSms, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(brGetSms, filter);
        }
    }

    /**
     * Re-enables the controls that the SMS and login steps disable.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTvNotReceveSms.setEnabled(true);
        btnLogin.setEnabled(true);
    }

    /**
     * Attached only while the PIN field is visible: mShowSmsElements adds it and mHideSmsElements
     * removes it.
     */
    TextWatcher etSmsTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Exactly six characters count as a PIN. "12345" disables the button and points it
            // back at loginListener; "123456" enables it and points it at startListener.
            if (etSmsPin.getText().toString().length() != 6) {
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.shape_button_disabled);
                btnLogin.setOnClickListener(loginListener);
            } else {
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.shape_button_default);
                btnLogin.setOnClickListener(startListener);
                mDismissWaitingProcess();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Shared by the login button, the "SMS not received" link and the SMS dialog's resend action,
     * so each of them restarts the flow from the phone-number check.
     */
    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity is absent if the click arrives after detachment; the keyboard step is
            // then skipped but the login still starts.
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((v).getWindowToken(), 0);
            }
            loginingStart();
        }
    };

    /**
     * Opens MainActivity over the existing task and closes the login activity. The PIN status set
     * by requestSecureParams is passed as the "isPinEnabled" extra.
     */
    void goToMainActivity() {
        if ( getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isUniqLogin", true);
            Log.d("KEYS", "FLAG " + getCurrentAccount().isAppPinCodeStatus() + " is sended from phone auth");
            intent.putExtra("isPinEnabled", getCurrentAccount().isAppPinCodeStatus());
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Chooses the login path from the raw field text, which includes the leading "+", so a stored
     * session is found only under exactly that text.
     */
    void loginingStart() {
        mShowNotReceiced();
        showWaitingProcess();
        String login = etTelephone.getText().toString();
        String session;
        if (!autologin.isEmpty()) {
            session = autologin.getSession(login);
        } else
            session = null;
        // Without a stored session the user has to confirm the login by SMS
        if (session == null){
            Log.d(TAG, "recoveryRequest");
            recoveryRequest(login);
        }
        else {
            Log.d(TAG,  "createAltLoginRequest");
            // Disabled only on the session path here; recoveryRequest disables the button itself.
            btnLogin.setEnabled(false);
            altLoginProcess(login,session);
        }
    }

    /**
     * Restores the default text of the "SMS not received" link and re-enables it, so the user can
     * ask again.
     */
    private void mShowNotReceiced() {
        mTvNotReceveSms.setText(R.string.lets_go_error);
        mTvNotReceveSms.setEnabled(true);
    }

    /**
     * Swaps the static login icon for the spinner; mDismissWaitingProcess swaps them back.
     */
    private void showWaitingProcess() {
        mIvLoginProgress.setVisibility(View.GONE);
        mPbLoginProgress.setVisibility(View.VISIBLE);
    }

    private void mDismissWaitingProcess() {
        mIvLoginProgress.setVisibility(View.VISIBLE);
        mPbLoginProgress.setVisibility(View.GONE);
    }

    /**
     * The dialog opens before the existence check so the user sees progress. The PIN is requested
     * only after UExist reports that the login exists.
     */
    private void recoveryRequest(final String login) {
        Log.d(TAG, "recoveryRequest");
        smsAuthDialog.show();
        // The dialog's resend action reruns loginListener, which repeats this whole request chain.
        smsAuthDialog.setSendSmsListener(this.loginListener);
        btnLogin.setEnabled(false);
        mShowSmsElements();
        btnLogin.setBackgroundResource(R.drawable.shape_button_disabled);
        UExistRequest uexistRequest = new UExistRequest();
        uexistRequest.setParameters(UExistRequest.Struct.LOGIN, login);
        uexistRequest.setCallBack(new AbstractInvoker<UExistResponse>() {
            @Override
            public void onSuccess(UExistResponse response) {
                super.onSuccess(response);
                Log.d(TAG, "USEREXIST SUCCES:" + response.toString());
                // The fragment must still be attached, because getString below needs a context.
                if (response.isExist() && isAdded()) {
                    // Saved so startListener can send the PIN for the same login later.
                    loginField = login;
                    GetDataRequest recovery = new GetDataRequest();
                    // The dialog reports that the PIN was sent before the GetData request has
                    // finished; its timer starts only on success.
                    smsAuthDialog.showResult(getString(R.string.PIN_send_to_your_device));
                    // The PIN request carries the device id as well as the login.
                    recovery.setParameters(GetDataRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
                    recovery.setParameters(GetDataRequest.Struct.LOGIN, login);
                    recovery.setCallBack(new AbstractInvoker<GetDataResponse>() {
                        @Override
                        public void onSuccess(GetDataResponse response) {
                            Log.d(TAG, "Success:" + response.toString());
                            smsAuthDialog.startTimer();
                        }

                        @Override
                        public void onError(GetDataResponse response) {
                            Log.d(TAG, "Error:" + response.toString());
                            smsAuthDialog.handleErrorMessage(response);
                            handleErrorMessage(response);
                            mHideSmsElements();
                        }

                        @Override
                        public void onResponseTimeOut(AbstractJMessage request) {
                            Log.d(TAG,"onResponseTimeOut:" + request.toString());
                            request.execute(SUMApplication.app()
                                    .getAccountManager().getCurrentAccount()
                                    .getConnections().getRegisterClient());
                        }
                    });
                    Log.d(TAG, "onResponseTimeOut:" + recovery.toString());
                    recovery.execute(SUMApplication.app()
                            .getAccountManager().getCurrentAccount()
                            .getConnections().getRegisterClient());
                } else if (isAdded()) {
                    // A login the server does not know produces a generic state error, shown in
                    // both the dialog and the informer.
                    smsAuthDialog.handleErrorMessage(SUMApplication.app().getString(R.string.state_error));
                    handleErrorMessage(SUMApplication.app().getString(R.string.state_error));
                    mHideSmsElements();
                    mDismissWaitingProcess();
                }
            }

            @Override
            public void onError(UExistResponse response) {
                super.onError(response);
                // A transport-level error on the existence check is reported to the user as an
                // unregistered number.
                SToast.showFast(getResources().getString(R.string.is_not_register));
                mHideSmsElements();
                mDismissWaitingProcess();
                mShowNotReceiced();
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d(TAG,"USEREXIST onResponseTimeOut");
                request.execute(SUMApplication.app()
                        .getAccountManager().getCurrentAccount()
                        .getConnections().getRegisterClient());
            }
        });
        Log.d(TAG, "UserExist request");
        // Every request here goes through the current account's register client; login, key and
        // security requests use the auth client.
        uexistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    /**
     * Reveals the PIN field and the "not received" link, relabels the button, and starts watching
     * PIN input. Guarded because getString needs an attached fragment.
     */
    private void mShowSmsElements() {
        if (isAdded()) {
            mLlSmsNotReceice.setVisibility(View.VISIBLE);
            etSmsPin.setVisibility(View.VISIBLE);
            btnLogin.setText(" " + getString(R.string.enter_sms_token));
            etSmsPin.addTextChangedListener(etSmsTW);
        }
    }

    /**
     * Undoes mShowSmsElements and points the button back at loginListener, returning the screen to
     * the phone-number step.
     */
    private void mHideSmsElements() {
        if (isAdded()) {
            mLlSmsNotReceice.setVisibility(View.GONE);
            etSmsPin.setVisibility(View.GONE);
            btnLogin.setText(R.string.text_to_sign_in);
            btnLogin.setOnClickListener(loginListener);
            etSmsPin.removeTextChangedListener(etSmsTW);
        }
    }


    /**
     * Logs in with the password that startRequest just registered with the server. Success leads
     * on to requestSecureParams.
     */
    private void authRequest(String login, String password) {
        AuthInvoker authInvoker = new AuthInvoker(login, password) {

            @Override
            public void onSuccessLoginBackGround(LoginResponse response) {
                // Stores the account's login and session so the next loginingStart for this login
                // can take the session path.
                if(SUMApplication.isAutoLoginEnabled()) {
                    autologin.writeData(getCurrentAccount().getLogin(),getCurrentAccount().getSessionID());
                }
            }

            @Override
            public void onSuccessLogin(LoginResponse response){
                if ((getActivity() != null) && isAdded()) {
                    // Runs only while attached, because the chain ends by starting an activity.
                    requestSecureParams();
                    Log.d("LoginProgressProblem", "435");
                    Log.d( "Logining", "onSuccessLogin: " + response.toString());
                }
            }

            @Override
            public void onErrorLogin(LoginResponse response) {
                Log.d("LoginProgressProblem", "443" + response.toString());
                // The LoginResponse overload of handleErrorMessage leaves the spinner alone, so it
                // is cleared here.
                mDismissWaitingProcess();
                mHideSmsElements();
                handleErrorMessage(response);
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }

            @Override
            public void onTimeOutLogin(AbstractJMessage request) {
                Log.d("LoginProgressProblem", "454");
                Log.d("onTimeOutLogin", request.toString());
                // Timed-out login requests are executed again on the auth client.
                request.execute(SUMApplication.app()
                        .getAccountManager().getCurrentAccount()
                        .getConnections().getAuthClient());
            }
        };
        authInvoker.beginAuthentication();
    }


    /**
     * Restarts the flow when the user confirms confirmDialog, which startRequest shows on an error
     * without a comment.
     */
    public Runnable OkListener = new Runnable() {
        @Override
        public void run() {
            loginingStart();
        }
    };

    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(final  View v) {
            // Disabling the pressed view blocks a second submission until an error re-enables it.
            v.setEnabled(false);
            showWaitingProcess();
            final GetKeyUniqueRequest getKeyRequest = new GetKeyUniqueRequest();
            // The key is requested per device id.
            getKeyRequest.setDeviceUID(SUMApplication.app().getDeviceID());
            getKeyRequest.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                @Override
                public void onSuccess(GetKeyUniqueResponse response) {
                    Log.d("GetKeyResponse", response.toString());
                    // The returned KEY parameter becomes the public key in the crypto parameters
                    // given to PStartRequest.
                    CryptoParameters cp = new CryptoParameters();
                    cp.setPublicJSONKey(response.getParameter(GetKeyUniqueResponse.Struct.KEY));
                    // Uses loginField from the existence check, not the current field text.
                    startRequest(loginField, cp);
                }

                @Override
                public void onError(GetKeyUniqueResponse response) {
                    Log.d("GetKeyResponse", "onError:" + response.toString());
                    handleErrorMessage(response);
                    v.setEnabled(true);
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d("GetKeyResponse", "onResponseTimeOut");
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                }
            });
            Log.d("GetKeyResponse", "\u0420\u0406\u0412\u0412\u0415\u0421\u0422 : " + getKeyRequest.toString());
                getKeyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    };


    /**
     * Registers a new random password together with the SMS PIN, and then logs in with that same
     * password.
     */
    private void startRequest(final String login, CryptoParameters cp) {
        PStartRequest startrequest = new PStartRequest(cp);
        // The password is 64 characters long and lives only in this call and its callback, which
        // passes it on to authRequest.
        final String password = RandomGenerator.getSalt(64);
        startrequest.setDeviceUID(SUMApplication.app().getDeviceID());
        startrequest.setParameters("login", login);
        startrequest.setPassword(password);
        // The PIN is read when the request is built, so later edits to the field do not change it.
        startrequest.setParameters("smspin", etSmsPin.getText().toString());
        startrequest.setCallBack(new AbstractInvoker<StartResponse>() {
            @Override
            public void onSuccess(StartResponse response) {
                Log.d( "startRequest", response.toString());
                authRequest(login, password);
            }

            @Override
            public void onError(StartResponse response) {
                super.onError(response);
                // Skipped when the fragment has no activity, because the handler touches views and
                // dialogs.
                if (getActivity() != null) {
                    btnLogin.setEnabled(true);
                    // Points the link back at loginListener so it can request a new PIN.
                    mTvNotReceveSms.setOnClickListener(PhoneAuthFragment.this.loginListener);
                    mTvNotReceveSms.setEnabled(true);
                    handleErrorMessage(response);
                    Log.d( "startRequest", response.toString());
                    // The confirmation dialog appears only when the server gave no comment
                    // explaining the failure.
                    if (!response.isCommentPresent()) {
                        confirmDialog.show();
                    }
                    mDismissWaitingProcess();
                }
            }
        });
        Log.d( "startRequest", startrequest.toString());
        startrequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    @Override
    public void onDestroy() {
        // The fragment's view is already detached here, so its own observer is a fresh one; the
        // listener sits on the window's observer.
        getActivity().getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(mLayoutListener);
        super.onDestroy();
        // Pairs with the registration made in createSmsReceiver.
        getActivity().unregisterReceiver(brGetSms);
    }
    /**
     * Posting defers the scroll until the current layout pass ends, so getBottom holds the
     * laid-out value. For example, a bottom of 600 scrolls to 620; ScrollView clamps the offset to
     * its content.
     */
    private final void focusOnView() {
        new Handler().post(new Runnable() {
                               @Override
                               public void run() {
                                   if (mScrollView != null)
                                       mScrollView.scrollTo(0, btnLogin.getBottom() + 20);
                               }
                           }
        );
    }
    /**
     * Any edit to the number points the button back at loginListener. The button stays enabled
     * only while Utils accepts the text and it is longer than 11 characters. For example,
     * "+1234567890" has 11 characters and keeps the button off; "+12345678901" has 12 and can
     * enable it.
     */
    TextWatcher etTelephoneTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            btnLogin.setOnClickListener(loginListener);
            if (Utils.isPhoneNumberValid(etTelephone.getText().toString()
            ) && (etTelephone.getText().toString().length() > 11)) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.shape_button_default);
            } else {
                btnLogin.setClickable(false);
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.shape_button_disabled);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The session path needs the server public key held by the current account. Without it, a
     * server error is shown and the button is handed back.
     */
    public void altLoginProcess(String login, String session){
        Optional<String> sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if(sessionKey.isPresent()){
            createAltLoginRequest(login, session, getCurrentAccount().getServerPublicKey().get());
        } else {
            SToast.showFast(SUMApplication.app().getString(R.string.server_error));
            btnLogin.setEnabled(true);
            mDismissWaitingProcess();
        }
    }

    /**
     * Replays a stored session. On success the account takes the login and session, its service
     * clients connect, and requestSecureParams finishes the login.
     */
    public void createAltLoginRequest(final String login, final String session, String pubKey) {
        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);
        // The stored session is sent encrypted with the server's public key
        request.setSession(ecryptor.plainText(session).publicECKey(pubKey).mode(Mode.NON).encryptToJSON());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            @Override
            public void onSuccess(ALTLoginResponse response) {
                Log.d("ALTLOGIN","altlogin "+response.isSuccess());
                mLoadSuccessAuth();
                // Login and session are written only after the server accepts them; onError clears
                // both.
                getCurrentAccount().setLogin(login);
                getCurrentAccount().setSessionID(session);
                // Contacts, messages, SIP and push clients are connected only on this path.
                getConnections().getContactsClient().connect();
                getConnections().getMessagesClient().connect();
                getConnections().getSipClient().connect();
                getConnections().getPushClient().connect();
                requestSecureParams();
                mDismissWaitingProcess();
            }

            @Override
            public void onError(ALTLoginResponse response) {
                SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(null);
                SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(null);
                SToast.showFast(SUMApplication.app().getString(R.string.server_error));
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(SUMApplication.app()
                        .getAccountManager().getCurrentAccount()
                        .getConnections().getAuthClient());
            }
        });
        request.execute(SUMApplication.app()
                .getAccountManager().getCurrentAccount()
                .getConnections().getAuthClient());
    }

    /**
     * Looked up on every call, so callbacks act on whichever account is current when they run.
     */
    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private AccountConnections getConnections() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
    }

    /**
     * Final step of both login paths: copies the server's security settings into the current
     * account, then opens MainActivity.
     */
    private void requestSecureParams() {
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                SecurityOption securityOptions = response.getSecureData();
                Log.d("requestSecureParams", "Success");
                // Copies each per-platform flag across one to one.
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
                // Each PIN kind follows the same rule: if enabled, both the value and the status
                // are set; if disabled, only the status is cleared and any stored value is left in
                // place.
                if (securityOptions.isAccessPinEnable()) {
                    getCurrentAccount().setAppPinCode(securityOptions.getAccessPIN());
                    getCurrentAccount().setAppPinCodeStatus(true);
                } else
                    getCurrentAccount().setAppPinCodeStatus(false);

                if (securityOptions.isFakePinEnable()) {
                    getCurrentAccount().setAppFakePin(securityOptions.getFakePin());
                    getCurrentAccount().setAppFakePinStatus(true);
                } else
                    getCurrentAccount().setAppFakePinStatus(false);

                if (securityOptions.isDestroyPinEnable()) {
                    getCurrentAccount().setAppDestroyPin(securityOptions.getDestroyPIN());
                    getCurrentAccount().setAppDestroyPinStatus(true);
                } else
                    getCurrentAccount().setAppDestroyPinStatus(false);

                // The PIN status must be set before goToMainActivity, because its intent reads
                // isAppPinCodeStatus.
                mLoadSuccessAuth();
                mDismissWaitingProcess();
                goToMainActivity();

            }

            @Override
            public void onError(GetSecurityResponse response) {
                Log.d("requestSecureParams", "onError");
                // The AbstractJMessage overload clears the spinner and maps the comment.
                handleErrorMessage(response);
                btnLogin.setEnabled(true);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d("requestSecureParams", "onResponseTimeOut");
                request.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * The mLoad* helpers put an error icon and red text in the activity-owned informer; each one
     * shows a single fixed message.
     */
    void mLoadIncorectOSServiceFragment() {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.login_error_invalid_os);
    }

    void mLoadInvalidOSVersion() {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.login_error_invalid_os_version);
    }

    void mLoadInvalidDeviceData() {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.login_error_invalid_device_data);
    }

    void mLoadAccountDisabled() {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.login_error_account_disabled);
    }
    /**
     * Shown when the server comment is "!CorrectSMSPin".
     */
    void mLoadIncorrectSms(){
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(getString(R.string.login_error_incorrect_sms_password));
    }
    /**
     * Checks that the fragment is attached before touching resources, because the session path
     * calls this from a network callback.
     */
    void mLoadSuccessAuth() {
        if (isAdded() && !isDetached()  && (getActivity() != null )) {
            mTvLoginInform.setText(R.string.login_message_login);
            mIvInformer.setImageResource(R.drawable.ok);
            mTvLoginInform.setTextColor(getResources().getColor(R.color.button_login_green));
            btnLogin.setText(R.string.ready);
            mIvLoginProgress.setVisibility(View.GONE);
            btnLogin.setBackgroundResource(R.drawable.shape_send_msg_btn_background);
        }
    }

    /**
     * Locks the phone field and the activity's login buttons for the ban duration in milliseconds,
     * ticking once per second.
     */
    void mBanDisplay(long millis) {
        final Button mBtnPhoneAuth = (Button) getActivity().findViewById(R.id.btnPhoneAuth);
        final Button mBtnSignIn = (Button) getActivity().findViewById(R.id.btnSignUp);

        final String accessBlocked = getActivity().getResources().getString(R.string.access_blocked);
        // Keeps the login controls disabled until the ban time is over
        CountDownTimer downTimer = new CountDownTimer(millis, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, truncated. For example, 89500 ms remaining shows
                // accessBlocked followed by 89.
                mTvLoginInform.setText(accessBlocked + millisUntilFinished / 1000);
                mIvInformer.setImageResource(R.drawable.err);
                mTvLoginInform.setTextColor(Color.RED);
                etTelephone.setEnabled(false);
                btnLogin.setEnabled(false);
                mBtnPhoneAuth.setEnabled(false);
                mBtnSignIn.setEnabled(false);
            }

            // Re-enables the controls and switches the icon back to info; the last countdown text
            // and red color stay.
            public void onFinish() {
                mIvInformer.setImageResource(R.drawable.info);
                btnLogin.setEnabled(true);
                etTelephone.setEnabled(true);
                mBtnPhoneAuth.setEnabled(true);
                mBtnSignIn.setEnabled(true);
            }
        };
        downTimer.start();
    }

    /**
     * Upper-cases with the default locale; the comment must not be null.
     */
    void mLoadSomeErrorComment(String comment) {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(comment.toUpperCase());
    }

    /**
     * Handles non-login responses. It always resets the link and spinner. "Blocked" and
     * "!CorrectSMSPin" get specific messages; any other comment shows nothing new; a missing
     * comment shows the internet-connection error.
     */
    private void handleErrorMessage(AbstractJMessage response) {
        if (isAdded()) {
            String message = response.getParameter("comment");
            mShowNotReceiced();
            mDismissWaitingProcess();
            if (message != null) {
                if (message.equals("Blocked")) {
                    mLoadSomeErrorComment(SUMApplication.app().getString(R.string.login_error_blocked) );
                } else if (message.equals("!CorrectSMSPin")) {
                    mLoadIncorrectSms();
                }
            } else {
                mLoadSomeErrorComment(getString(R.string.signUp_error_internet_connection_disabled));
            }
        }
    }

    /**
     * Maps login failure comments to informer messages. An unknown comment is shown as-is,
     * upper-cased; a null comment changes nothing. The spinner is not touched here.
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
                    // The ban length is taken from the response and drives mBanDisplay's
                    // countdown.
                    mBanDisplay(response.getBanTime());
                } else if (message.contentEquals("UnregisteredDevice")) {
                    // nothing is shown for an unregistered device
                } else if (message.contentEquals("SOFTWAREVERSIONFAILED")) {
                    mLoadInvalidVersion();
                } else {
                    mLoadSomeErrorComment(message);
                }
            }
        }
    }



    /**
     * Shown for the "SOFTWAREVERSIONFAILED" comment.
     */
    private void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.err);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.login_error_invalid_app_version);
    }

    /**
     * Used for locally built messages; null is ignored.
     */
    private void handleErrorMessage(String message) {
        if (message != null) {
            mLoadSomeErrorComment(message);
        }
    }

   // Generates the random password sent with the start request
   static class RandomGenerator {
        /**
         * One shared SecureRandom serves every call.
         */
        static Random r = new SecureRandom();
        /**
         * The alphabet the password characters are drawn from.
         */
        static char[] choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890".toCharArray();

        /**
         * Picks each of len characters independently with nextInt(choices.length), so each array
         * slot is equally likely. A len of 0 returns an empty string; a negative len makes the
         * StringBuilder constructor throw NegativeArraySizeException.
         */
        public static String getSalt(int len) {
            StringBuilder salt = new StringBuilder(len);
            for (int i = 0; i < len; i++)
                salt.append(choices[r.nextInt(choices.length)]);
            return salt.toString();
        }
    }

}
