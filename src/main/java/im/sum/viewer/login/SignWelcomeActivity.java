/*
 * Registers the signed-up account and logs it in, then opens the main screen; the user picks
 * auto-login and contact sync here first. The "begin to use" button calls sendFullRegRequest. It
 * sends a registration request encrypted with the server public key, fetching a device-specific
 * key first if the account has none. RegisterInvoker decides whether registration counts as done;
 * sendAuthRequest then logs in with StaticData.regLogin and StaticData.regPassword. The
 * registRequest field is shared along this chain and must be set before sendAuthRequest runs.
 * Every failure ends in mErrorRegistration, which shows a toast and re-enables the button.
 */
package im.sum.viewer.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.connections.RegisterClient;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.DRegistrationReques;
import im.sum.data_types.api.register.DRegistrationResponse;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class SignWelcomeActivity extends Activity {

    private TextView mTvAutologin;
    private CheckBox mCbAutologin;

    final int STATUS_NONE = 0;
    final int STATUS_CONNECTING = 1;
    final int STATUS_CONNECTED = 2;
    RegisterClient client;

    String TAG = SignWelcomeActivity.class.getCanonicalName();
    Button beginToUseButton;
    ToggleButton mSwSynchronizeContacts;
    boolean isFirstClickBegin = true;

    public static String BROADCAST_ACTION_REGISTRATION_SUCCESSFUL = "im.sum.chat.SigninWelcome.registrationSuccessful";
    public static String BROADCAST_ACTION_REGISTRATION_ERROR = "im.sum.chat.SigninWelcome.registrationError";
    public static String BROADCAST_ACTION_REGISTRATION_BEGIN_TO_USE_GOT_SESSION = "im.sum.chat.SigninWelcome.registrationBeginToUseGotSession";
    /**
     * The last registration request built. sendAuthRequest reads the LOGIN parameter from it, so
     * both branches of sendFullRegRequest assign it before anything can reach the auth step.
     */
    private DRegistrationReques registRequest;
    private String magicWord;
    private String magicHint;

    /**
     * Builds an explicit intent for this activity carrying the pass and hint as the "magicWord"
     * and "magicHint" extras. onCreate reads them back under the same keys, so the keys must stay
     * in step.
     */
    public static Intent getInstance(Context context, String pass, String hint) {
        Intent intent = new Intent();
        intent.putExtra("magicWord", pass);
        intent.putExtra("magicHint", hint);
        intent.setClass(context, SignWelcomeActivity.class);

        return intent;

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_zoom_in, R.anim.anim_zoom_out);

        setContentView(R.layout.activity_welcom_to_use);
        // The cast assumes the account's register connection is a RegisterClient; a different type
        // would throw ClassCastException here, before any view is set up.
        client =
                (RegisterClient)
                        SUMApplication.app()
                                .getAccountManager()
                                .getCurrentAccount()
                                .getConnections()
                                .getRegisterClient();
        beginToUseButton = (Button) findViewById(R.id.btnBeginToUse);
        mCbAutologin = findViewById(R.id.registration_start_use_CheckBox_auto_sign_login);
        mTvAutologin = findViewById(R.id.registration_start_use_TextView_auto_sign_login);
        mSwSynchronizeContacts = findViewById(R.id.signup_ToggleButton_SyncContact);

        mCbAutologin.setOnCheckedChangeListener(onChackeAutologin);
        mCbAutologin.setOnClickListener(autologinClickListener);
        mTvAutologin.setOnClickListener(autologinClickListener);
        // Registering a change listener does not fire it for the current state, so the initial
        // checkbox and toggle values are copied into the global flags by hand. Unlike the
        // listener, this line only sets the in-memory auto-login flag and does not save it to the
        // local configuration.
        SUMApplication.setIsAutoLoginEnabled(mCbAutologin.isChecked());
        StaticData.isSynchronization = mSwSynchronizeContacts.isChecked();
        mSwSynchronizeContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StaticData.isSynchronization = isChecked;
            }
        });
        beginToUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while the request chain runs, so repeated taps cannot
                // start parallel registrations. Only mErrorRegistration enables it again; success
                // finishes the activity instead.
                beginToUseButton.setEnabled(false);
                beginToUseButton.setText(getResources().getString(R.string.Wait));
                sendRegistratingData();
            }
        });
        String magicIntent = getIntent().getStringExtra("magicWord");
        String hintIntent = getIntent().getStringExtra("magicHint");
        // Both extras must be present; if either is missing, magicWord and magicHint stay null and
        // the registration request is built with null values.
        if (magicIntent != null && hintIntent != null) {
            magicWord = magicIntent;
            magicHint = hintIntent;
            // Removing the extras means later reads of getIntent() in this activity no longer
            // return the pass or hint.
            getIntent().removeExtra("magicWord");
            getIntent().removeExtra("magicHint");
            Log.d(TAG, "Received magic word from SignLoginFragment");
            Log.d(TAG, "Received from SignLoginFragment" + magicHint);
        }
    }

    private void sendRegistratingData() {
        sendFullRegRequest();
    }

    private void sendFullRegRequest() {
        // With a stored server key, the request is built and sent at once; without one, the else
        // branch first asks the auth connection for a key and builds the same request in its
        // callback.
        Optional<String> sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        Log.d("regTest", "pass set: " + (StaticData.regPassword != null));
        if (sessionKey.isPresent()) {
            CryptoParameters cp = new CryptoParameters();
            cp.setPublicJSONKey(sessionKey.get());
            registRequest = new DRegistrationReques(cp);
            registRequest.setPassword(StaticData.regPassword);
            registRequest.setMagicWord(magicWord);
            registRequest.setMagicHint(magicHint);
            registRequest.setParameters(DRegistrationReques.Struct.LOGIN, StaticData.regLogin);
            registRequest.setParameters(DRegistrationReques.Struct.DEVICENAME, Utils.getDeviceName());
            registRequest.setParameters(DRegistrationReques.Struct.SOFT_VERSION, StaticData.getVersionName());
            registRequest.setParameters(DRegistrationReques.Struct.NICKNAME, StaticData.regLogin);
            registRequest.setParameters(DRegistrationReques.Struct.OS, "AND");
            registRequest.setParameters(DRegistrationReques.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
            registRequest.setParameters(DRegistrationReques.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
            // Two-part release versions (e.g. "7.1") are padded to three parts
            String s = Build.VERSION.RELEASE.length() == 3 ? Build.VERSION.RELEASE + ".0" : Build.VERSION.RELEASE;
            // Example: a release string "7.1" becomes "and_7.1.0", while "8.1.0" is sent as
            // "and_8.1.0".
            registRequest.setParameters(DRegistrationReques.Struct.OSVERSION, "and_" + s);
            // The invoker gets this exact request, so its checks compare against the login that
            // was actually sent, even if the field is replaced later.
            registRequest.setCallBack(new RegisterInvoker(registRequest));
            Log.d("REGREQUEST", registRequest.toString());
            // The registration waiting time is 15000, against 60000 for the key request in the
            // other branch; when it passes, RegisterInvoker.onResponseTimeOut runs.
            registRequest.setWaitingTime(15000L);
            EventController.e(new DebugArg.Builder()
                    .type(DebugType.REG)
                    .additional(registRequest.toString())
                    .build());
            Log.d(TAG, "Reg Request: " + registRequest.toString());
            Log.d("Test_my_test", "1 " + registRequest.toString());
            // The register client is fetched again from the current account rather than taken from
            // the cached client field.
            registRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        }else{
            // The key request is identified by the device ID and goes over the auth connection,
            // not the register one.
            GetKeyUniqueRequest getKeyRequest = new GetKeyUniqueRequest();
            getKeyRequest.setDeviceUID(SUMApplication.app().getDeviceID());

            getKeyRequest.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                @Override
                public void onSuccess(GetKeyUniqueResponse response) {
                    // Same request construction as the branch above, but using the key from the
                    // response; keep both copies in step when adding parameters.
                    CryptoParameters cp = new CryptoParameters();
                    cp.setPublicJSONKey(response.getKey());
                    registRequest = new DRegistrationReques(cp);
                    registRequest.setPassword(StaticData.regPassword);
                    registRequest.setMagicWord(magicWord);
                    registRequest.setMagicHint(magicHint);
                    registRequest.setParameters(DRegistrationReques.Struct.LOGIN, StaticData.regLogin);
                    registRequest.setParameters(DRegistrationReques.Struct.DEVICENAME, Utils.getDeviceName());
                    registRequest.setParameters(DRegistrationReques.Struct.SOFT_VERSION, StaticData.getVersionName());
                    registRequest.setParameters(DRegistrationReques.Struct.NICKNAME, StaticData.regLogin);
                    registRequest.setParameters(DRegistrationReques.Struct.OS, "AND");
                    registRequest.setParameters(DRegistrationReques.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
                    registRequest.setParameters(DRegistrationReques.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
                    String s = Build.VERSION.RELEASE.length() == 3 ? Build.VERSION.RELEASE + ".0" : Build.VERSION.RELEASE;
                    registRequest.setParameters(DRegistrationReques.Struct.OSVERSION, "and_" + s);
                    registRequest.setCallBack(new RegisterInvoker(registRequest));
                    Log.d("REGREQUEST", registRequest.toString());
                    registRequest.setWaitingTime(15000L);
                    EventController.e(new DebugArg.Builder()
                            .type(DebugType.REG)
                            .additional(registRequest.toString())
                            .build());
                    Log.d(TAG, "Reg Request: " + registRequest.toString());
                    Log.d("Test_my_test", "2 ");
                    registRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d("Test_my_test", "3 ");
                    // Each timeout resends the same key request on the auth connection, so the
                    // flow keeps waiting until a success arrives.
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                }
            });
            getKeyRequest.setWaitingTime(60000L);
            getKeyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());

        }
    }

    /**
     * The invoker keeps its own registRequest reference, which shadows the activity field, so the
     * login checks use the request this invoker was created for.
     */
    private class RegisterInvoker extends AbstractInvoker<DRegistrationResponse> {
        private DRegistrationReques registRequest;

        public RegisterInvoker(DRegistrationReques registRequest) {
            this.registRequest = registRequest;
        }

        @Override
        public void onError(final DRegistrationResponse response) {
            Log.d("Test_my_test", "4 ");
            Log.d("RegisterCallBack", "onError:" + response);
            final String responseStatus = response.getParameter(DRegistrationResponse.Struct.STATUS);
            // The constant is on the left of the comparison, so a null status falls through to the
            // else branch instead of throwing here.
            if ("Error".equals(responseStatus)) {
                UExistRequest uExistRequest = new UExistRequest();
                uExistRequest.setParameters(
                        UExistRequest.Struct.LOGIN,
                        registRequest.getParameter(DRegistrationReques.Struct.LOGIN));
                uExistRequest.setCallBack(
                        new AbstractInvoker<UExistResponse>() {
                            @Override
                            public void onSuccess(final UExistResponse response) {
                                Log.d("Test_my_test", "5 ");
                                Log.d("UExistRequest", "Suc:" + response.toString());
                                // A login that does not exist reports the failed registration.
                                // One that exists with status "Success" and matches
                                // StaticData.regLogin goes on to the login request.
                                if (!response.isExist()) {
                                    mErrorRegistration(responseStatus);
                                } else {
                                    if (!response.getParameter(DRegistrationResponse.Struct.STATUS).equals("Success")
                                            || !StaticData.regLogin.equals(RegisterInvoker.this.registRequest.getParameter(DRegistrationReques.Struct.LOGIN))) {
                                        mErrorRegistration(response.getParameter(DRegistrationResponse.Struct.STATUS));
                                        SToast.show("Checking user error 5:" + response.getParameter(DRegistrationResponse.Struct.STATUS));
                                        // The debug event records both the response and the
                                        // request, so the failing pair can be inspected together.
                                        EventController.e(new DebugArg.Builder().type(DebugType.REG)
                                                .additional("response:" + response.toString() + " request:" + registRequest.toString())
                                                .build());
                                    } else {
                                        sendAuthRequest();
                                    }

                                }
                            }

                            @Override
                            public void onError(final UExistResponse response) {
                                Log.d("Test_my_test", "6 ");
                                Log.d("UExistRequest", "er:" + response.toString());
                                // The existence check failed outright, so its "comment" parameter
                                // becomes the toast text unless it matches one of the known error
                                // codes in mErrorRegistration.
                                mErrorRegistration(response.getParameter("comment"));
                            }

                            @Override
                            public void onResponseTimeOut(AbstractJMessage request) {
                                Log.d("Test_my_test", "7 ");
                                Log.d("UExistRequest", "reqTime=" + request.toString());
                                // A timed-out existence check is resent unchanged on the register
                                // connection.
                                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                            }
                        });
                uExistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
            } else {
                Log.d("Test_my_test", "8 ");
                // Example: status "Success" with regLogin equal to the sent login goes to
                // sendAuthRequest. If regLogin changed after the request was built, the user
                // instead sees the toast "Checking user error 8:Success" and the button is reset.
                if (!responseStatus.equals("Success") || !StaticData.regLogin.equals(registRequest.getParameter(DRegistrationReques.Struct.LOGIN))) {
                    mErrorRegistration(responseStatus);
                    SToast.show("Checking user error 8:" + responseStatus);
                    EventController.e(new DebugArg.Builder().type(DebugType.REG).
                            additional("response:" + response.toString() + " request:" + registRequest.toString())
                            .build());
                } else {
                    sendAuthRequest();
                }
            }
        }

        @Override
        public void onSuccess(DRegistrationResponse response) {
            Log.d("Test_my_test", "9 ");
            Log.d("RegisterCallBack", "onSuccess :" + response.toString());
            sendAuthRequest();
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            Log.d("Test_my_test", "10 ");
            Log.d(
                    "Test_my_test",
                    "connected:"
                            + SUMApplication.app()
                            .getAccountManager()
                            .getCurrentAccount()
                            .getConnections()
                            .getRegisterClient()
                            .isConnected());
            // The state of the register connection is logged first, then the same registration
            // request is resent on that connection.
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        }
    }

    /**
     * Auto-login is stored twice: in the static flag that sendAuthRequest reads, and in the local
     * configuration, which is saved right away.
     */
    CompoundButton.OnCheckedChangeListener onChackeAutologin = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("CHACKED_STATE", "BOOLEAN:" + isChecked);
            SUMApplication.setIsAutoLoginEnabled(isChecked);
            SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(isChecked);
            SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
        }
    };
    /**
     * One listener serves both the checkbox and its label. A label tap flips the checkbox, which
     * also fires onChackeAutologin and saves the choice. A checkbox tap arrives after the checkbox
     * has already toggled itself. Either way, the label turns blue when checked and grey
     * otherwise.
     */
    View.OnClickListener autologinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == mCbAutologin.getId())
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.blue_sum) : Color.parseColor("#b2b2b2"));
            if (v.getId() == mTvAutologin.getId()) {
                mCbAutologin.setChecked(!mCbAutologin.isChecked());
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.blue_sum) : Color.parseColor("#b2b2b2"));
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set on every resume; nothing in this activity clears it.
        StaticData.isInTheRegisterNow = true;

        // The permission is checked on each resume. Without it, the toggle is forced off, which
        // fires its listener and sets StaticData.isSynchronization to false if it was on, and it
        // is disabled so it cannot be turned back on.
        if (SumContract.isAccessContacts()) {
            mSwSynchronizeContacts.setEnabled(true);
        } else {
            mSwSynchronizeContacts.setChecked(false);
            mSwSynchronizeContacts.setEnabled(false);
            SToast.showFast(getResources().getString(R.string.no_permisson_contacts));
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Logs in with the login from registRequest and the credentials from StaticData. On success,
     * the login and session are stored on the current account, auto-login data is written if
     * enabled, and the main screen opens.
     */
    private void sendAuthRequest() {
        GetAuthRequest request = new GetAuthRequest();
        request.setParameters(GetAuthRequest.Struct.LOGIN, registRequest.getParameter(DRegistrationReques.Struct.LOGIN));
        request.setCallBack(
                new AuthInvoker(StaticData.regLogin, StaticData.regPassword) {
                    @Override
                    public void onSuccessLogin(LoginResponse response) {
                        Log.d("Logining", "onSuccessLogin: " + response.toString());
                        SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(StaticData.regLogin);
                        SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(response.getSession());
                        // Reads the flag kept by the checkbox listener, so the box's state at
                        // login time decides whether the session is persisted for auto-login.
                        if (SUMApplication.isAutoLoginEnabled()) {
                            AutoLogin autologin = AutoLogin.getInstance();
                            autologin.writeData(StaticData.regLogin, response.getSession());
                        }
                        goToMainActivity();
                    }

                    @Override
                    public void onErrorLogin(LoginResponse response) {
                        Log.d("Logining", "onErrorLogin: " + response.toString());
                        EventController.e(new DebugArg.Builder().type(DebugType.REG)
                                .additional("response:" + response.toString() + " request:" + request.toString())
                                .build());
                        // The login status goes to mErrorRegistration, which shows it and
                        // re-enables the button so the user can try again.
                        mErrorRegistration(response.getParameter(LoginResponse.Struct.STATUS));
                    }

                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        Log.d("Logining", "onResponseTimeOut: " + request.toString());
                        // A timed-out login request is resent unchanged on the auth connection.
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    }
                });
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Passes the sync toggle's final state as the "Synchronization" extra. CLEAR_TOP drops
     * activities above an existing MainActivity, and finish removes this screen.
     */
    void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Synchronization", mSwSynchronizeContacts.isChecked());
        startActivity(intent);
        finish();
    }

    /**
     * Maps the two known registration error codes to localized messages and shows any other text
     * as it is. It then restores the button label and enables the button again.
     */
    private void mErrorRegistration(String response) {
        String responseError;
        if (DRegistrationResponse.onError.CONECTIONERROR.equals(response)) {
            responseError = SUMApplication.app().getString(R.string.check_internet_connection);
        } else if (DRegistrationResponse.onError.ERROR.equals(response)) {
            responseError = SUMApplication.app().getString(R.string.network_error);
        } else {
            responseError = response;
        }
        SToast.showFast(responseError);
        // The null check skips the button reset if the button was never bound.
        if (beginToUseButton != null) {
            beginToUseButton.setText(R.string.will_begin);
            beginToUseButton.setEnabled(true);
        }
    }
}
