/*
 * Last step of phone sign-up: it takes the SMS PIN and phone number from the launching intent and
 * makes a random password. When the begin button is tapped, it registers the account and then logs
 * in with the same number and password. Registration is encrypted with the server public key
 * stored on the current account. If no key is stored yet, a GetKeyUniqueRequest on the auth client
 * fetches one, and registration is built inside its success callback. Registration success chains
 * into loginingStart, whose success may save auto-login data and then opens MainActivity; a
 * registration or login error re-enables the button.
 */
package im.sum.viewer.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.PRegistrationRequest;
import im.sum.data_types.api.register.PRegistrationResponse;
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

public class SignPhoneWelcomeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        Intent it = getIntent();
        // Both extras are sent unchanged in the registration, and the number is used as both login
        // and nickname. Either may be null if the launching intent lacks the extra.
        smsPinCode = it.getStringExtra("smspin");
        telNumber = it.getStringExtra("tel_number");
        // The value from getSalt(32) becomes this device's account password. It lives only in this
        // field and is used by both the registration and loginingStart, so both requests must see
        // the same value.
        password = PhoneAuthFragment.RandomGenerator.getSalt(32);
        btnBeginToUse = (Button) findViewById(R.id.btnBeginToUse);
        swAutoDetect = (ToggleButton) findViewById(R.id.swAutoDetect);
        mSwSynchronizeContacts = (ToggleButton) findViewById(R.id.swSynchronizeContacts);
        ivPassword = (ImageView) findViewById(R.id.ivPassword);
        ivPassVerify = (ImageView) findViewById(R.id.ivPassVerify);
        mCbAutologin = (CheckBox) findViewById(R.id.cb_autologin);
        mTvAutologin = (TextView)findViewById(R.id.tv_autologin);

        mCbAutologin.setOnClickListener(autologinClickListener);
        mTvAutologin.setOnClickListener(autologinClickListener);
        
        btnBeginToUse.setOnClickListener(beginButtonListener);

        // The global auto-login flag starts from the checkbox's layout default, not from saved
        // configuration. Only a click on the box or its label writes the saved setting.
        SUMApplication.setIsAutoLoginEnabled(mCbAutologin.isChecked());

        // StaticData.isSynchronization is shared state: it is set here and again on every switch
        // change, so it is current before MainActivity receives the switch state as an extra.
        StaticData.isSynchronization = mSwSynchronizeContacts.isChecked();
        mSwSynchronizeContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StaticData.isSynchronization = isChecked;
                Log.d("SignPhoneWelcome", "StaticData.isSynchronization " + StaticData.isSynchronization);
            }
        });
        Log.d("SignPhoneWelcome", "StaticData.isSynchronization " + StaticData.isSynchronization);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so granting contacts access and coming back re-enables the
        // switch. Without access the switch is forced off, which fires the change listener and
        // clears StaticData.isSynchronization if it was on. It is then disabled so it cannot be
        // turned on again.
        if(SumContract.isAccessContacts())
            mSwSynchronizeContacts.setEnabled(true);
        else {
            mSwSynchronizeContacts.setChecked(false);
            mSwSynchronizeContacts.setEnabled(false);
            SToast.showFast(getResources().getString(R.string.error_access_contacts));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Send register request
     */
    private void sendRegisterRequest() {
        // Which branch runs depends on whether the current account already holds the server public
        // key.
        Optional<String> sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (sessionKey.isPresent()) {
            CryptoParameters cp = new CryptoParameters();
            cp.setPublicJSONKey(sessionKey.get());
            PRegistrationRequest regRequest = new PRegistrationRequest(cp);
            regRequest.setPassword(password);
            regRequest.setParameters(PRegistrationRequest.Struct.LOGIN, telNumber);
            regRequest.setParameters(PRegistrationRequest.Struct.OS, "AND");
            regRequest.setParameters(PRegistrationRequest.Struct.NICKNAME, telNumber);
            // A three-character release such as "7.1" becomes "7.1.0", so the server gets
            // "and_7.1.0". Values like "10" or "8.1.0" pass through unchanged.
            String osVersion = Build.VERSION.RELEASE.length() == 3? Build.VERSION.RELEASE + ".0" : Build.VERSION.RELEASE;
            regRequest.setParameters(PRegistrationRequest.Struct.OSVERSION, "and_" + osVersion);
            regRequest.setParameters(PRegistrationRequest.Struct.DEVICENAME, Utils.getDeviceName());
            // The switch state is sent as the string "true" or "false".
            regRequest.setParameters(PRegistrationRequest.Struct.AUTO_DETECT, String.valueOf(swAutoDetect.isChecked()));
            regRequest.setParameters(PRegistrationRequest.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
            regRequest.setParameters(PRegistrationRequest.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
            regRequest.setParameters(PRegistrationRequest.Struct.SOFT_VERSION, StaticData.getVersionName());
            regRequest.setParameters(PRegistrationRequest.Struct.SMS_PIN, smsPinCode);
            regRequest.setParameters(PRegistrationRequest.Struct.ID, "1");
            regRequest.setCallBack(new AbstractInvoker<PRegistrationResponse>() {
                @Override
                public void onSuccess(PRegistrationResponse response) {
                    super.onSuccess(response);
                    Log.d(SignPhoneWelcomeActivity.TAG, response.toString());
                    Log.d("Logining", "onSuccessLogin: " + response.toString());
                    // Login starts only after the server accepts the registration, using the same
                    // number and generated password.
                    loginingStart();
                }

                @Override
                public void onError(PRegistrationResponse response) {
                    super.onError(response);
                    Log.d(SignPhoneWelcomeActivity.TAG, response.toString());
                    EventController.e(new DebugArg.Builder()
                            .type(DebugType.REG)
                            .additional("response:" + response.toString() + " request:" + regRequest.toString())
                            .build());
                    // The server's COMMENT parameter is shown to the user. Re-enabling the button
                    // lets them retry the whole registration, which starts with a fresh key
                    // lookup.
                    SToast.showFast("Oops! " + response.getParameter(PRegistrationResponse.Struct.COMMENT));
                    enableBeginButton();
                }
            });
            Log.d(TAG, "Reg Request: " + regRequest.toString());
            regRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        } else {
            // With no stored key, the device ID is sent to the auth connection and registration
            // continues from the callback with the returned key. The request below repeats the
            // fields of the branch above, so a change to one must be made in both.
            GetKeyUniqueRequest getKeyRequest = new GetKeyUniqueRequest();
            getKeyRequest.setDeviceUID(SUMApplication.app().getDeviceID());
            getKeyRequest.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>(){

                @Override
                public void onSuccess(GetKeyUniqueResponse response) {
                    Log.d("GetKeyResponse", response.toString());
                    CryptoParameters cp = new CryptoParameters();
                    cp.setPublicJSONKey(response.getParameter(GetKeyUniqueResponse.Struct.KEY));
                    PRegistrationRequest regRequest = new PRegistrationRequest(cp);
                    regRequest.setPassword(password);
                    regRequest.setParameters(PRegistrationRequest.Struct.LOGIN, telNumber);
                    regRequest.setParameters(PRegistrationRequest.Struct.OS, "AND");
                    regRequest.setParameters(PRegistrationRequest.Struct.NICKNAME, telNumber);
                    String osVersion = android.os.Build.VERSION.RELEASE.length() == 3? android.os.Build.VERSION.RELEASE + ".0" : android.os.Build.VERSION.RELEASE;
                    regRequest.setParameters(PRegistrationRequest.Struct.OSVERSION, "and_" + osVersion);
                    regRequest.setParameters(PRegistrationRequest.Struct.DEVICENAME, Utils.getDeviceName());
                    regRequest.setParameters(PRegistrationRequest.Struct.AUTO_DETECT, String.valueOf(swAutoDetect.isChecked()));
                    regRequest.setParameters(PRegistrationRequest.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
                    regRequest.setParameters(PRegistrationRequest.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
                    regRequest.setParameters(PRegistrationRequest.Struct.SOFT_VERSION, StaticData.getVersionName());
                    regRequest.setParameters(PRegistrationRequest.Struct.SMS_PIN, smsPinCode);
                    regRequest.setParameters(PRegistrationRequest.Struct.ID, "1");
                    regRequest.setCallBack(new AbstractInvoker<PRegistrationResponse>() {
                        @Override
                        public void onError(PRegistrationResponse response) {
                            super.onError(response);
                            Log.d(SignPhoneWelcomeActivity.TAG, response.toString());
                            EventController.e(new DebugArg.Builder()
                                    .type(DebugType.REG)
                                    .additional("response:" + response.toString() + " request:" + regRequest.toString())
                                    .build());
                            SToast.showFast("Oops! " + response.getParameter(PRegistrationResponse.Struct.COMMENT));
                            enableBeginButton();
                        }

                        @Override
                        public void onSuccess(PRegistrationResponse response) {
                            super.onSuccess(response);
                            Log.d(SignPhoneWelcomeActivity.TAG, response.toString());
                            Log.d("Logining", "onSuccessLogin: " + response.toString());
                            loginingStart();
                        }
                    });
                    Log.d(SignPhoneWelcomeActivity.TAG, "Reg Request: " + regRequest.toString());
                    regRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    // On timeout the same key request is sent again on the auth client. The begin
                    // button stays disabled meanwhile, since only registration and login errors
                    // re-enable it.
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                }
            });
            getKeyRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    }

    /**
     * Sends a GetAuthRequest for the phone number over the auth client. AuthInvoker is given the
     * number and the generated password, and the two overrides below handle the outcome.
     */
    void loginingStart(){
        GetAuthRequest request = new GetAuthRequest();
        request.setParameters(GetAuthRequest.Struct.LOGIN, telNumber);
        request.setCallBack(new AuthInvoker(telNumber, password) {
            @Override
            public void onSuccessLogin(LoginResponse response) {
                // Auto-login data is the current account's login and session ID, read only after
                // login has succeeded.
                if (SUMApplication.isAutoLoginEnabled()) {
                    AutoLogin autologin = AutoLogin.getInstance();
                    autologin.writeData(SignPhoneWelcomeActivity.this.getCurrentAccount().getLogin(),
                            SignPhoneWelcomeActivity.this.getCurrentAccount().getSessionID());
                }
                goToMainActivity();
            }

            @Override
            public void onErrorLogin(LoginResponse response) {
                SToast.showFast(SignPhoneWelcomeActivity.this.getString(R.string.error_login));
                EventController.e(new DebugArg.Builder()
                        .type(DebugType.AUTH)
                        .additional("response:" + response.toString() + " request:" + request.toString())
                        .build());
                enableBeginButton();
            }
        });
        request.execute(SUMApplication.app()
                .getAccountManager()
                .getCurrentAccount()
                .getConnections()
                .getAuthClient());
    }


    /**
     * Opens MainActivity with the sync switch state as the "Synchronization" extra. CLEAR_TOP
     * drops any activities above an existing MainActivity, and finish() removes this screen, so
     * Back does not return to sign-up.
     */
    void goToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Synchronization", mSwSynchronizeContacts.isChecked());
        startActivity(intent);
        finish();
    }

    /**
     * The checkbox and its label share this listener, so tapping either one toggles auto-login. A
     * CheckBox has already flipped its own state when onClick runs, so the checkbox branch only
     * recolors the label, while the label branch must flip the box itself. Checked uses the
     * sum_doctor_all color and unchecked a light gray.
     */
    View.OnClickListener autologinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == mCbAutologin.getId()) {
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.sum_doctor_all) : Color.parseColor("#b2b2b2"));
            }

            if (v.getId() == mTvAutologin.getId()) {
                mCbAutologin.setChecked(!mCbAutologin.isChecked());
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.sum_doctor_all) : Color.parseColor("#b2b2b2"));
            }

            // The choice goes both to the in-memory SUMApplication flag, read by loginingStart,
            // and to the local configuration, which is saved on every click.
            if (mCbAutologin.isChecked()) {
                SUMApplication.setIsAutoLoginEnabled(true);
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(true);
            } else {
                SUMApplication.setIsAutoLoginEnabled(false);
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(false);
            }
            SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
        }
    };

    /**
     * A failed registration or login ends the attempt, so the button can be tapped again.
     */
    void enableBeginButton() {
        // runOnUiThread lets network callbacks call this from whatever thread they run on. The
        // label returns from connecting to will_begin.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnBeginToUse.setEnabled(true);
                btnBeginToUse.setText(R.string.will_begin);
            }
        });
    }

    View.OnClickListener beginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendRegisterRequest();
            // The button is disabled right after the request is sent, so repeated taps cannot
            // start a second registration while one is in progress. A failure enables it again.
            v.setEnabled(false);
            ((Button)v).setText(getResources().getString(R.string.connecting));
        }
    };
    /**
     * Replaced in onCreate before the button can send any request.
     */
    String password = "";
    Button btnBeginToUse;
    ToggleButton swAutoDetect, mSwSynchronizeContacts;
    ImageView ivPassword, ivPassVerify;
    private CheckBox mCbAutologin;
    private TextView mTvAutologin;
    /**
     * Set only from the launching intent and used as the SMS_PIN parameter of both registration
     * paths.
     */
    private String smsPinCode;
    private String telNumber;
}
