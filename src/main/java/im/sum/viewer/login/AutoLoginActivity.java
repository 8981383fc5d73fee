/*
 * Lists saved accounts that can log in again from a stored session, leaving out any account the
 * account manager already holds. Tapping a row puts that row into a progress state. The activity
 * then gets the server public key, either cached on the current account or fetched with a
 * GetKeyUniqueRequest. It encrypts the row's stored session to that key and sends an
 * ALTLoginRequest over the auth client. On success it saves the account, connects the other
 * clients, copies the security policy onto the current account and hands over to MainActivity. The
 * row views and the retry counter are fields, so they follow the last tapped row and are shared by
 * all retries.
 */
package im.sum.viewer.login;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.SUMService;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumPushAccount;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.list_adapters.AutoLoginAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class AutoLoginActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    protected static final String TAG = AutoLoginActivity.class.getSimpleName();

    /**
     * Extra key that newIntent writes. It is read once, when MainActivity is started, and then
     * removed from this activity's intent.
     */
    private static String LOGIN_SCREEN = "isMultiAccount";
    /**
     * Taken from AutoLogin's saved list. The adapter is built over this same list, so removing
     * items and then calling notifyDataSetChanged updates what is shown.
     */
    private ArrayList<ContactsItem> acountItems;
    private ListView mLvAcountList;
    private Button mBtnAuth;
    private AutoLoginAdapter adapter;

    /**
     * These three views belong to the most recently tapped row and stay null until the first
     * onItemClick. The mLoad* methods and onAltLoginTimeOut change whichever row they point to.
     */
    private ProgressBar mPbProgress;
    private ImageView mIvConfirmState;
    private ImageView mIvArrow;
    private AutoLogin autologin;

    /**
     * Used on a successful login to disconnect the login's existing boot connections before the
     * account is saved.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_login);
        // Injection runs before anything can reach bootConnectionsHandler.
        SUMApplication.app().di().inject(this);
        sources();
        autologin = AutoLogin.getInstance();

        mLvAcountList = (ListView) findViewById(R.id.lv_account_list);
        mBtnAuth = (Button) findViewById(R.id.btn_auth);

        autologin = AutoLogin.getInstance();
        acountItems = autologin.getSavedAccountsList();
        // Needs mLvAcountList to be found first, because this call sets the list's adapter.
        formatListRemovingAccounts();


        mBtnAuth.setOnClickListener(auth_listener);
        mLvAcountList.setOnItemClickListener(AutoLoginActivity.this);

    }

    /**
     * Only logs the intent extras, including the SOURCES name written by newIntent.
     */
    private void sources() {

        if (getIntent() != null
                && getIntent().getExtras() != null) {

            Log.d(TAG, "intetnts: " + getIntent().getExtras().keySet());
            Log.d(TAG, "intetnts: " + getIntent().getStringExtra("SOURCES"));

        } else
           Log.d(TAG, "intetnts null: " + getIntent().getExtras());


    }

    @Override
    protected void onResume() {
        super.onResume();
        EventController.getInstance().onEvent(EventType.AUTOLOGIN_RESUME, Optional.of(this));

        // Reconnects only account 1's auth client, and only when SUMService is running, that
        // account exists and its auth client is not connected.
        if (isMyServiceRunning()
                && SUMApplication.app().getAccountManager().getAccount(1)!= null
                && !SUMApplication.app().getAccountManager().getAccount(1).getConnections().getAuthClient().isConnected()) {
            SUMApplication.app().getAccountManager().getAccount(1).getConnections().getAuthClient().reconnect();
        }
    }


    private boolean isMyServiceRunning() {
        // Asks for up to Integer.MAX_VALUE running services, so the whole list is scanned for
        // SUMService's class name.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SUMService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    // This function if for launch this activity
    public static Intent newIntent(Context context, Class cls, boolean isLoginScreen) {
        // cls only supplies its simple name as the SOURCES extra. FLAG_ACTIVITY_CLEAR_TOP brings
        // an existing instance forward and clears the activities above it.
        Intent toAutoLogin = new Intent();
        toAutoLogin.setClass(context, AutoLoginActivity.class);
        toAutoLogin.putExtra(LOGIN_SCREEN, isLoginScreen);
        toAutoLogin.putExtra("SOURCES", cls.getSimpleName());
        toAutoLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return toAutoLogin;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The auth button does not log in; it only closes this screen.
     */
    View.OnClickListener auth_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };


    /**
     * Removes each saved item whose login matches an active account, then shows the list through a
     * new adapter. Example: saved [a, b, c] with active account b leaves [a, c].
     */
    public void formatListRemovingAccounts() {

        List<Account> activeAccounts = SUMApplication.app().getAccountManager().getAllAccounts();

        for (Account account : activeAccounts) {
            for (int i = 0; i < acountItems.size(); i++) {
                if (acountItems.get(i).getLogin().equals(account.getLogin())) {
                    acountItems.remove(i);
                }
            }
        }

        adapter = new AutoLoginAdapter(getApplicationContext(), R.layout.item_auto_login_account, acountItems);
        mLvAcountList.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        Log.d("AutoLoginAdapter", "position=" + position);
        view.setPressed(true);
        // The login comes from the row's title text, not from acountItems at this position.
        TextView mTvLogin = (TextView) view.findViewById(R.id.tvTitle);

        mPbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
        mIvConfirmState = (ImageView) view.findViewById(R.id.iv_confirm_state);
        mIvArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        mLoadProgress();

        final String login = mTvLogin.getText().toString();
        // The stored session for that login goes into the login request and is also saved when the
        // login succeeds.
        final String session = autologin.getSession(login);
        altLoginProccess(login, session);

    }

    /**
     * One encryptor is reused for every login request from this activity.
     */
    private EncryptHelper ecryptor = new EncryptHelper();
    /**
     * Shared by every tap for the life of the activity. Each onError that finds it above zero
     * restarts the login. Once the count runs out, a login error marks the row invalid and a key
     * request error ends the wait.
     */
    private int AltLoginAttempts = 5;
    /**
     * Either branch ends in createAltLoginRequest. The key request runs only when the current
     * account has no cached server key, and its success caches the key so later retries skip it.
     */
    public void altLoginProccess(final String login, final String session) {

        Optional<String> sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();

        if (sessionKey.isPresent()) {

            String pubKey = sessionKey.get();
            createAltLoginRequest(login, session, pubKey);
        }
        else
            {
            GetKeyUniqueRequest request = new GetKeyUniqueRequest();
            request.setDeviceUID(SUMApplication.app().getDeviceID());
            request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {

                // Belongs to this callback only. Timeouts 1 to 5 resend the same key request, and
                // the sixth calls onAltLoginTimeOut.
                int attempts = 5;

                @Override
                public void onBackground(final GetKeyUniqueResponse response) {

                    if (response.isSuccess()) {

                        Log.d("KeyFinder", "AutoLoginActivity line 188 " + SUMApplication.app().getNode() + " " + (getCurrentAccount().getServerPublicKey().isPresent() ? getCurrentAccount().getServerPublicKey().get() : "null"));

                        // Caching the key means a retry through altLoginProccess goes straight to
                        // createAltLoginRequest.
                        SUMApplication.app().getAccountManager().getCurrentAccount().setServerPublicKey(response.getKey());
                        Log.d("sessionTest", "server public key: " + response.getKey());

                        createAltLoginRequest(login, session, response.getKey());
                    }
                }

                @Override
                public void onError(GetKeyUniqueResponse response) {
                    Log.d("sessionTest", "onError 196");
                    // Post-decrement: starting from 5, the first five errors restart the login and
                    // the sixth resets the row. Login errors draw on the same counter.
                    if (AltLoginAttempts-- > 0) {
                        altLoginProccess(login, session);
                    } else {
                        // Posted to the UI thread because the row's views are changed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadStartConfirm();
                            }
                        });
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    if (attempts-- > 0) {
                        request.execute(
                                SUMApplication.app().getAccountManager().getCurrentAccount()
                                        .getConnections()
                                        .getAuthClient());
                    } else {
                        onAltLoginTimeOut(request);
                    }
                }
            });
            request.execute(
                    SUMApplication.app().getAccountManager().getCurrentAccount()
                            .getConnections()
                            .getAuthClient());
            }
    }

    private void createAltLoginRequest(final String login, final String session, final String pubKey) {

        // Disabling is posted to the main looper, so this works from whichever thread calls it.
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable()
        {
            public void run()
            {
                mLvAcountList.setEnabled(false);
            }
        });


        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);

        // Only the encrypted form, as JSON for the server's EC public key with Mode.NON, is sent.
        // The plain session is kept in the callback for saving.
        request.setSession(
                ecryptor.plainText(session)
                        .publicECKey(pubKey)
                        .mode(Mode.NON)
                        .encryptToJSON());

        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {

            // On success saves a SumPushAccount with the plain session, the key used and the
            // current node, after dropping the login's existing boot connections.
            @Override
            public void onBackground(ALTLoginResponse response) {

                if (response.isSuccess()) {
                    SumPushAccount account = new SumPushAccount();
                    account.setLogin(login);
                    account.setSession(session);
                    account.setNodeKey(pubKey);
                    account.setCurrentNode(getCurrentAccount().getCurrentNode());
                    bootConnectionsHandler.disconnectAccount(account.getLogin());
                    account.saveAccount();
                }
            }

            @Override
            public void onSuccess(ALTLoginResponse response) {

                Log.d("ALTLOGIN", "altlogin " + response.isSuccess());

                Handler h = new Handler(getMainLooper());
                h.post(new Runnable()
                {
                    public void run()
                    {
                        // Clearing the click listener stops further taps while the login carries
                        // on to MainActivity.
                        mLvAcountList.setOnItemClickListener(null);
                        mLoadValidConfirm();
                    }
                });


                // Login and session are set on the current account before the contacts, messages,
                // SIP and push clients connect.
                getCurrentAccount().setLogin(login);
                getCurrentAccount().setSessionID(session);
                getConnections().getContactsClient().connect();
                getConnections().getMessagesClient().connect();
                getConnections().getSipClient().connect();
                getConnections().getPushClient().connect();

                //Получение и сохрание политик безопасности
                createRequestToGetSecurParams();

            }

            // Retries through the shared counter. Once it runs out, the row is marked invalid and
            // the current account's login and session are set to null. A second later the row is
            // reset and the saved entry is deleted for good.
            @Override
            public void onError(ALTLoginResponse response) {
                Log.d("sessionTest", "error: " + response.toString());

                if (AltLoginAttempts-- > 0 ) {
                    altLoginProccess(login, session);
                }
                else {
                    mLvAcountList.setEnabled(true);
                    mLoadInvalidConfirm();
                    SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(null);
                    SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(null);
                    SToast.showFast("Error, session for " + login + " is invalid");

                    // Created without a looper, so it posts to the looper of the thread running
                    // onError.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            mLoadStartConfirm();
                            deleteItemFromList(login);
                        }
                    }, 1000);

                }


            }


            // Each timeout resends the login once and also resets the row to its idle look while
            // that resend is pending.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                onAltLoginTimeOut(request);
            }
        });

        Log.d("ALTLOGIN", "first time altloggin");

        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Re-enables the list, swaps the tapped row's spinner for the arrow and connects the balance
     * client, all on the UI thread.
     */
    private void onAltLoginTimeOut(final AbstractJMessage request) {
        Log.d(TAG, "onAltLoginTimeOut " + request);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLvAcountList.setEnabled(true);
                mPbProgress.setVisibility(View.GONE);
                mIvArrow.setVisibility(View.VISIBLE);
                SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getBalanceClient().connect();

            }
        });

    }

    /**
     * Removes the login from the AutoLogin store and from the list behind the adapter, then
     * refreshes the view.
     */
    private void deleteItemFromList(String login) {
        autologin.remove(login);
        removeFromList(login);
        adapter.notifyDataSetChanged();
    }

    private void removeFromList(String login) {
        for (int i = 0; i < acountItems.size(); i++) {
            if (acountItems.get(i).getLogin().equals(login)) {
                acountItems.remove(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each result method re-enables the list and hides the spinner. This one shows the invalid
     * icon, the next shows the valid icon, and mLoadStartConfirm restores the arrow with no icon.
     */
    private void mLoadInvalidConfirm() {
        mLvAcountList.setEnabled(true);
        mPbProgress.setVisibility(View.GONE);
        mIvConfirmState.setImageResource(R.drawable.ic_state_invalid);
        mIvConfirmState.setVisibility(View.VISIBLE);
    }

    private void mLoadValidConfirm() {
        mLvAcountList.setEnabled(true);
        mPbProgress.setVisibility(View.GONE);
        mIvConfirmState.setImageResource(R.drawable.ic_state_valid);
        mIvConfirmState.setVisibility(View.VISIBLE);
    }

    private void mLoadStartConfirm() {
        mLvAcountList.setEnabled(true);
        mPbProgress.setVisibility(View.GONE);
        mIvConfirmState.setVisibility(View.GONE);
        mIvArrow.setVisibility(View.VISIBLE);
    }

    /**
     * The tap state: the list is disabled so no second row can start a login while this one runs.
     */
    private void mLoadProgress() {
        mLvAcountList.setEnabled(false);
        mIvArrow.setVisibility(View.GONE);
        mIvConfirmState.setVisibility(View.GONE);
        mPbProgress.setVisibility(View.VISIBLE);
    }

    //Создание запроса на получение параметров безопасности
    private void createRequestToGetSecurParams() {
        // Called only after a successful login. Its result decides the PIN state and then opens
        // MainActivity.
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                // Each platform flag from the response is copied onto the current account.
                final SecurityOption securityOptions = response.getSecureData();
                //Присваивание политик безопасности классу аккаунта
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
                //Присваивание значений по PIN-кодам
                if (securityOptions.isAccessPinEnable()) {
                    // A PIN value is stored only when its option is enabled. Its status flag is
                    // set true or false either way, and the same holds for the fake and destroy
                    // PINs below.
                    getCurrentAccount().setAppPinCode(securityOptions.getAccessPIN());
                    getCurrentAccount().setAppPinCodeStatus(true);
                }
                else {
                    getCurrentAccount().setAppPinCodeStatus(false);
                }
                if (securityOptions.isFakePinEnable()) {
                    getCurrentAccount().setAppFakePin(securityOptions.getFakePin());
                    getCurrentAccount().setAppFakePinStatus(true);
                }
                else {
                    getCurrentAccount().setAppFakePinStatus(false);
                }
                if (securityOptions.isDestroyPinEnable()) {
                    getCurrentAccount().setAppDestroyPin(securityOptions.getDestroyPIN());
                    getCurrentAccount().setAppDestroyPinStatus(true);
                }
                else {
                    getCurrentAccount().setAppDestroyPinStatus(false);
                }
                // Starting the next screen is posted to the main looper because the callback may
                // run elsewhere.
                Handler h = new Handler(getMainLooper());

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        //Создание главной активити
                        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.putExtra("isPinEnabled", securityOptions.isAccessPinEnable());
                        // Defaults to false when the extra is missing. The extra is removed right
                        // after, so it is passed on only once.
                        mIntent.putExtra("isUniqLogin", getIntent().getBooleanExtra(LOGIN_SCREEN, false));
                        getIntent().removeExtra(LOGIN_SCREEN);
                        mIntent.putExtra("autologin", true);
                        startActivity(mIntent);
                        finish();
                    }
                });

            }
            // Each timeout resends the security request over the auth client, with no count.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }
}
