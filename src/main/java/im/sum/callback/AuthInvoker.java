/*
 * Drives a client login against the auth server as a chain of asynchronous requests, each answered
 * by its own invoker callback. The chain reuses or fetches the server's public key, sends an
 * encrypted LoginRequest, stores the first returned session, then sends an ALTLoginRequest with
 * the account's encrypted node session; success there opens the other connections and asks for
 * status and avatar. Subclasses learn the outcome through onErrorLogin, onSuccessLogin, the
 * onSuccessLoginBackGround hook and onTimeOutLogin. The login, password, isSession flag and
 * cryptoSessionParam of one instance are shared by all of its nested callbacks.
 */
package im.sum.callback;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.BaseClient;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginRequest;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.GetAvatarRequest;
import im.sum.data_types.api.profile.GetAvatarResponse;
import im.sum.data_types.api.profile.GetStatusRequest;
import im.sum.data_types.api.profile.GetStatusResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.Timer;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public abstract class AuthInvoker extends AbstractInvoker<GetAuthResponse> {
    private static final String TAG = AuthInvoker.class.getSimpleName();


    /**
     * Filled by the DI call in the constructor; used after a successful ALT login to drop the
     * boot-time connections for this login.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;
    /**
     * Credentials sent in every LoginRequest; the login is also written to the account once a
     * session arrives.
     */
    private String login;
    private String password;
    /**
     * Set on the first non-null session, so receiveSession and the ALT login run at most once per
     * instance even if later LoginResponses carry sessions too.
     */
    private boolean isSession = false;

    /**
     * Started in the constructor; its elapsed time appears only in debug log lines.
     */
    private Timer timer = new Timer();

    /**
     * Crypto parameters of the most recent LoginRequest, passed into the LoginResponses built from
     * later responses; each handleSessionKey call replaces them.
     */
    private CryptoParameters cryptoSessionParam;

    public AuthInvoker(String login, String password) {
        // Injection runs before any request is sent, so bootConnectionsHandler is already set when
        // the ALT login succeeds.
        SUMApplication.app().di().inject(this);
        this.login = login;
        this.password = password;

        timer.start();
    }

    public abstract void onErrorLogin(LoginResponse loginResponse);
    public abstract void onSuccessLogin(LoginResponse loginResponse);

    public void onTimeOutLogin(AbstractJMessage request){
        Log.d("AuthCallbackTest","onTimeOutLogin");
    }

    @Override
    public void onSynchronHandling(GetAuthResponse response) {
        Log.d(TAG, "onSynchronHandling 1 "+timer.currentTime());
        // A successful auth response starts the key and login chain on the calling thread; if
        // isExist also holds, the response is registered with RequestsExecutor under its own ID.
        if (response.isSuccess()) {
            Log.d("GetAuthResponse", "isSuccess :"+response.toString());
            getKeyAuthRequest();
            if (response.isExist()) {
                Log.d("GetAuthResponse", "isExist :"+response.toString());

                RequestsExecutor.getInstance().addCallBack(response.getID(), response);
            } else if (response.isPasword()) {
            }
        }
    }


    public void beginAuthentication() {
        // Runs the chain on the AsyncTask pool instead of the caller's thread, since
        // getKeyAuthRequest may build and send requests directly.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getKeyAuthRequest();
            }
        });
    }

    private void getKeyAuthRequest() {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        Log.d(TAG, "getKeyAuthRequest ");
        // A server key cached on the account skips the GetKeyUniqueRequest round trip; otherwise
        // GetKeyAuthInvoker caches the fetched key before the login continues.
        if (account.getServerPublicKey().isPresent()) {
            handleSessionKey(account.getServerPublicKey().get());
        } else {

            GetKeyUniqueRequest request = new GetKeyUniqueRequest();
            request.setDeviceUID(SUMApplication.app().getDeviceID());
            request.setCallBack(new GetKeyAuthInvoker());
            request.execute(account.getConnections().getAuthClient());
        }
    }

    /**
     * Callback for the key request: a successful response is cached on the current account and
     * handed to handleSessionKey, and an error forwards the response STATUS to onErrorLogin inside
     * a new LoginResponse.
     */
    private final class GetKeyAuthInvoker extends AbstractInvoker<GetKeyUniqueResponse> {


        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            onTimeOutLogin(request);
        }

        @Override
        public void onBackground(GetKeyUniqueResponse response) {

            if (response.isSuccess()) {
                SUMApplication.app().getAccountManager().getCurrentAccount().setServerPublicKey(response.getKey());
                handleSessionKey(response.getKey());
            }
        }

        @Override
        public void onError(GetKeyUniqueResponse response) {
            LoginResponse err = new LoginResponse();
            err.setParameters(LoginResponse.Struct.STATUS,response.getParameter(GetKeyUniqueResponse.Struct.STATUS));
            onErrorLogin(err);
        }
    }

    @Override
    public void onError(GetAuthResponse response) {
        // Only the COMMENT parameter is copied into the LoginResponse passed to onErrorLogin.
        LoginResponse err = new LoginResponse();
        err.setParameters(LoginResponse.Struct.COMMENT, response.getParameter(GetAuthResponse.Struct.COMMENT));
        onErrorLogin(err);

    }

    @Override
    public void onResponseTimeOut(AbstractJMessage request) {
        onTimeOutLogin(request);
    }

    private void receiveSession(final LoginResponse loginResponse) {
        // The notification is shown before the ALT request; when the account has no encrypted node
        // session ID nothing else happens, and no success or error callback fires.
        NotificationsController.getInstance().showNotifyAppRunning("online");
        final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

        Optional<JSONObject> encSessionID = account.getEncryptedNodeSessionID();
        if (encSessionID.isPresent()) {

            final ALTLoginRequest request = new ALTLoginRequest();
            request.setLogin(account.getLogin());
            request.setSession(encSessionID.get());
            request.setDeviceUID(SUMApplication.app().getDeviceID());

            request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
                // Counts re-sends of the same request; with the check in onError it is re-sent
                // three times before the failure is handled, four attempts in total.
                private int errorCounter = 0;

                @Override
                public void onSynchronHandling(ALTLoginResponse response) {
                    Log.d(TAG, "onSynchronHandling " + response);
                    LoginResponse loginResp = new LoginResponse(response.toString(), cryptoSessionParam);
                    loginResp.setSession(account.getSessionID());

                    if (response.isSuccess()) {
                        // Success path, in order: subclass hook, dropping boot connections, saving
                        // the push account, opening the other connections, marking the auth
                        // connection valid, then the status and avatar requests on the auth
                        // client.
                        onSuccessLoginBackGround(loginResponse);

                        bootConnectionsHandler.disconnectAccount(account.getLogin());

                        account.generatePushAccount().saveAccount();

                        connectBaseClient();
                        Log.d(TAG, "ALTLoginRequest onSuccess "+timer.currentTime() +" "+response);
                        Log.d("authProblem", "02");
                        account.setConnectionToAuthServerValid(true);
                        GetStatusRequest statusRequest = new GetStatusRequest();
                        statusRequest.setCallBack(new AbstractInvoker<GetStatusResponse>() {
                            @Override
                            public void onBackground(GetStatusResponse response) {
                                Log.d(TAG, "GetStatusRequest onSuccess " +timer.currentTime()+" "+ response);
                                if (response.isSuccess()) {
                                    LoginResponse loginResp = new LoginResponse(response.toString(), cryptoSessionParam);
                                    loginResp.setSession(account.getSessionID());
                                    Intent intentMyConnectionStatusUpdated = new Intent("im.sum.chat.MainActivity.GET_MY_CONNECTION_STATUS_UPDATED");
                                    SUMApplication.app().sendBroadcast(intentMyConnectionStatusUpdated);
                                }

                            }

                            @Override
                            public void onResponseTimeOut(AbstractJMessage request) {
                                // A status timeout re-sends the same request, with no limit on the
                                // number of attempts.
                                request.execute(account.getConnections().getAuthClient());
                            }

                            @Override
                            public void onSuccess(GetStatusResponse response) {
                                account.setConnectionStatus(response.getParameter(GetStatusResponse.Struct.DATA));
                            }
                        });
                        statusRequest.setWaitingTime(4000);
                        statusRequest.execute(account.getConnections().getAuthClient());

                        GetAvatarRequest getAvatarRequest = new GetAvatarRequest();
                        getAvatarRequest.setCallBack(new AbstractInvoker<GetAvatarResponse>() {
                            @Override
                            public void onBackground(GetAvatarResponse response) {
                                if (response.isSuccess()) {
                                    if (response.getAvatar() != null) {
                                        account.setAvatar(response.getAvatar());
                                    } else {
                                        // A successful response without avatar data falls back to
                                        // the bundled small white avatar, so an avatar is still
                                        // set before the refresh broadcast.
                                        account.setAvatar(Resources.Avatar.SMALL_WHITE);
                                    }
                                    SUMApplication.app().sendBroadcast(new Intent("REFRESH_AVATAR_IN_SETTING"));

                                }
                            }
                        });
                        getAvatarRequest.execute(account.getConnections().getAuthClient());

                    }
                }

                @Override
                public void onSuccess(ALTLoginResponse response) {
                    // Reports the LoginResponse from the earlier login step, not the ALT response,
                    // to the subclass.
                    onSuccessLogin(loginResponse);
                }

                @Override
                public void onError(ALTLoginResponse response) {
                    if (errorCounter < 3) {
                        errorCounter++;
                        request.execute(account.getConnections().getAuthClient());
                    } else {
                        // ALT connection wrong address
                        if (response.getComment() != null && response.getComment().contentEquals("ConnectionError")) {
                            account.connections.changeAddress(account);
                        } else {
                            // Once the retries are spent, any failure other than ConnectionError
                            // reaches onErrorLogin with the ALT response's status and comment
                            // copied in.
                            LoginResponse loginResp2 = new LoginResponse(response.toString(), cryptoSessionParam);
                            loginResp2.setParameters(LoginResponse.Struct.STATUS, response.getStatus());
                            loginResp2.setParameters(LoginResponse.Struct.COMMENT, response.getComment());
                            onErrorLogin(loginResp2);
                        }
                    }
                }
            });
            // First send; the retries in onError re-send this same request object.
            request.execute(account.getConnections().getAuthClient());

        }
    }

    /**
     * Empty hook, called on the ALT success path before boot connections are dropped; subclasses
     * override it.
     */
    public void onSuccessLoginBackGround(LoginResponse loginResponse) {
    }

    private void connectBaseClient() {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        List<BaseClient> list = new LinkedList<>();
        list.add(account.getConnections().getContactsClient());
        list.add(account.getConnections().getMessagesClient());
        list.add(account.getConnections().getSipClient());


        // The auth client's isAllConnectionsUpped flag makes this one-shot for that client:
        // contacts, messages, SIP and push connect only while it is still false.
        if (!account.getConnections().getAuthClient().isAllConnectionsUpped) {
            for (BaseClient connection : list) {
                connection.connect();
            }
            account.getConnections().getPushClient().connect();
            account.getConnections().getAuthClient().isAllConnectionsUpped = true;
        }
        Log.d("authProblem", "03");
        // The notification is refreshed with the account's current status even when the
        // connections were already up.
        NotificationsController.getInstance().showNotifyAppRunning(account.getConnectionStatus());
    }


    /**
     * Callback for the LoginRequest sent by handleSessionKey.
     */
    private final class LoginInvoker extends AbstractInvoker<LoginResponse> {

        @Override
        public void onSynchronHandling(final LoginResponse loginResponse) {

            Log.d(TAG, "LoginInvoker onSynchronHandling " +timer.currentTime()+" "+ loginResponse);
            if (loginResponse.isSuccess()) {
                final String session = loginResponse.getSession();

                // create new session
                handleSession(loginResponse, session);
                // A successful response without a session triggers another LoginRequest with the
                // cached key; when no key is cached, the chain stops here.
                if (session == null) {
                    Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

                    if (account.getServerPublicKey().isPresent()) {
                        handleSessionKey(account.getServerPublicKey().get());
                    }
                }
            }
        }

        @Override
        public void onError(LoginResponse loginResponse) {
            onErrorLogin(loginResponse);
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            Log.d(TAG,"LoginInvoker onResponseTimeOut "+ timer.currentTime()+" "+request);



            // On timeout the login is retried, either directly with the cached key or by first
            // fetching a key when none is cached.
            Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
            if (account.getServerPublicKey().isPresent()) {
                handleSessionKey(account.getServerPublicKey().get());
            } else {
                getKeyAuthRequest();
            }
        }
    }

    private void handleSessionKey(String nodePublicKey) {
        Log.d(TAG, "handleSessionKey 1 "+timer.currentTime());
        // Each call builds new CryptoParameters from the server key and a new LoginRequest from
        // them.
        CryptoParameters cp = new CryptoParameters();
        cp.setPublicJSONKey(nodePublicKey);

        LoginRequest request = new LoginRequest(cp);

        // Captured before sending, so the LoginInvoker and ALT callbacks can build LoginResponses
        // with this request's parameters.
        cryptoSessionParam = request.getEncSessionParams();

        request.setPassword(password);

        request.setParameters(LoginRequest.Struct.LOGIN, login);
        request.setParameters(LoginRequest.Struct.DEVICENAME, Utils.getDeviceName());
        request.setParameters(LoginRequest.Struct.SOFT_VERSION, StaticData.getVersionName());
        request.setParameters(LoginRequest.Struct.OS, "AND");
        request.setParameters(LoginRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());

        // A push ID longer than five characters is sent as it is; otherwise the fixed string
        // testPushUID is sent.
        if (SUMApplication.app().getPushID().length() > 5)
            request.setParameters(LoginRequest.Struct.DEVICEPUSHUID, SUMApplication.app().getPushID());
        else
            request.setParameters(LoginRequest.Struct.DEVICEPUSHUID, "testPushUID");

        // A three-character release such as "8.1" is padded to "8.1.0", giving "and_8.1.0"; "10"
        // stays as it is and gives "and_10".
        String s = Build.VERSION.RELEASE.length() == 3 ? Build.VERSION.RELEASE + ".0" : Build.VERSION.RELEASE;

        request.setParameters(LoginRequest.Struct.OS_VERSION, "and_" + s);
        request.setCallBack(new LoginInvoker());
        // Sent on the current account's auth client, the same client used for the key and ALT
        // requests.
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    private void handleSession(LoginResponse loginResponse, String session) {
        // Null sessions and any session after the first are ignored; the first is stored on the
        // account together with the login before receiveSession starts the ALT login.
        if (session != null) {
            if (!isSession) {
                SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(loginResponse.getSession());
                isSession = true;

                SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(login);
                receiveSession(loginResponse);

            }
        }
    }
}
