/*
 * Manages the WebSocket connection to the authentication endpoint for one account and drives login
 * over it. When the socket connects, the nested listener takes one of two paths. If the account
 * has data, it runs an ALT login chain. If the account is empty, it asks the server for its public
 * key. An ALT success, whether it comes through the chain or as an incoming "Alt" message, goes
 * through perforceAlt, which marks the client authorized, flushes queued messages and, while
 * isFirst is set, fetches avatar, status message, profile, status, devices and key parameters.
 * Incoming text is filtered, passed to RequestsExecutor to complete pending requests, then checked
 * for a few server-pushed subactions, with results flowing into the Account and out through
 * broadcasts, notifications and the optional AsyncReporter.
 */
package im.sum.connections;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.Profile;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.devices.GetDevicesRequest;
import im.sum.data_types.api.devices.GetDevicesResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.GetAvatarRequest;
import im.sum.data_types.api.profile.GetAvatarResponse;
import im.sum.data_types.api.profile.GetProfileRequest;
import im.sum.data_types.api.profile.GetProfileResponse;
import im.sum.data_types.api.profile.GetStatusMessageRequest;
import im.sum.data_types.api.profile.GetStatusMessageResponse;
import im.sum.data_types.api.profile.GetStatusRequest;
import im.sum.data_types.api.profile.GetStatusResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.KeyExistRequest;
import im.sum.data_types.api.security.KeyExistResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.Debugger;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.NotifyArgument;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.SetDeviceDialogActivity;

import java.util.Collections;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient extends BaseClient {
    private static final String TAG = AuthClient.class.getSimpleName();
    /**
     * Filled by the injector called in the constructor; used on ALT success to detach the account
     * and record its node and server key.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;

    /**
     * Appended to the server address by Utils.toWssURI in setServerAddress, so changing it changes
     * the endpoint of every later connection.
     */
    private String serverPort = "8080/Auth";

    /**
     * Cleared in onDisconnect and set again only by a successful ALT response in perforceAlt.
     */
    private boolean isAuthorized; // устинавливается при успешной аутентификации

    /**
     * Конструктор
     */
    public AuthClient(Account account) {
        // Injection must run first so bootConnectionsHandler is non-null before any listener
        // callback can use it.
        SUMApplication.app().di().inject(this);
        this.account = account;
        // The listener is an inner instance, so it reads and writes this client's account,
        // reporter and flags directly.
        this.webSocketConnection = new WebSocketClient("AuthClient", new
                AuthClientALtLoginListener(), extraHeaders, this);
        // Timeout of 7000 ms handed to the socket client.
        this.webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void send(final Object request) {
        super.send(request);
    }

    @Override
    public void setServerAddress(String ipAddress) {
        // A null address throws NullPointerException with the class name in its message, leaving
        // serverAddress and uri unchanged.
        Preconditions.checkNotNull(ipAddress, getClass().getSimpleName() + " server address is NULL!");

        this.serverAddress = ipAddress;
        this.uri = Utils.toWssURI(ipAddress, this.serverPort);
    }

    /**
     * Handles a GetStatus message that arrives outside a request callback: the data field is
     * copied into the account's connection status only when status is Success; getString throws
     * JSONException for a missing field, which handleResponse catches.
     */
    private void perfomProfile(JSONObject response) throws JSONException {
        if (response.getString("subaction").contentEquals("GetStatus")) {
            if (response.getString("status").contentEquals("Success")) {
                account.setConnectionStatus(response.getString("data"));
                Log.d("statusTest: ", account.getConnectionStatus());
            }
        }
    }


    /**
     * Run when the server pushes a BillingUpdate subaction.
     */
    private void updateBillingInfo() {
        Log.d(TAG, "updateBillingInfo()");
        account.getBillingManager().refreshAndLoadBillingInfo();
    }

    private void getDevices() {
        GetDevicesRequest request = new GetDevicesRequest();
        request.setCallBack(new AbstractInvoker<GetDevicesResponse>() {
            // Shared by all re-sends of this request: a failure re-executes while the
            // post-decrement check passes, so starting at 3 the request is retried at most three
            // times (3, 2 and 1 pass, 0 stops).
            public int attempts = 3;

            // Written in onBackground and read in onSuccess to decide whether the device dialog is
            // opened.
            boolean showDialog = false;

            @Override
            public void onBackground(final GetDevicesResponse response) {
                if (account != null && response != null && response.isSuccess()) {
                    account.setDeviceMap(response.getDeviceMap());
                    // Sorts the list returned by the account right after its device map is
                    // replaced.
                    Collections.sort(account.getDeviceList());

                    // The entry keyed "0" supplies the push UID compared with this device's push
                    // ID; a differing value asks for the dialog, and with no local push ID the
                    // flag stays false.
                    DeviceData currentPushDevice = response.getDeviceMap().get("0");
                    if (SUMApplication.app().getPushID() != null) {
                        showDialog = !SUMApplication.app().getPushID().contentEquals(currentPushDevice.getCurrentPushUID());
                    }
                } else {
                    if (attempts-- > 0) {
                        // Re-sends this same request object, so the counter and flag above carry
                        // over between attempts.
                        request.execute(AuthClient.this);
                    }
                }

            }

            @Override
            public void onSuccess(final GetDevicesResponse response) {
                if (showDialog) {
                    // Delays the dialog by 2000 ms; the ticks every 1000 ms do nothing.
                    CountDownTimer timer = new CountDownTimer(2000,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {

                            // Starts the device dialog from the application context, which needs
                            // FLAG_ACTIVITY_NEW_TASK, passing this account's login as the LOGIN
                            // extra.
                            Intent intent = new Intent(SUMApplication.app(), SetDeviceDialogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("LOGIN", account.getLogin());
                            SUMApplication.app().startActivity(intent);
                        }
                    };

                    timer.start();


                }

            }
        });
        request.execute(AuthClient.this);
    }


    /**
     * Marks the account's auth connection valid and fires AUTH_ALT_LOGIN, only for a successful
     * response.
     */
    private void generateEvent(ALTLoginResponse response) {
        if (response.isSuccess()) {
            account.setConnectionToAuthServerValid(true);
            EventController.getInstance().onEvent(EventType.AUTH_ALT_LOGIN);
        }
    }

    private void doubleDeviceProcess(ALTLoginResponse response) {
        Log.d("DevTest1", "Auth 133 AltProcess: " + response.isSyncDouble());

        // Accounts flagged for double-device sync are queued with DoubleDeviceAltHandler.
        if (response.isSyncDouble()) {
            DoubleDeviceAltHandler.getInstance().add(account);
        }
    }

    private void getAvatar() {
        GetAvatarRequest request = new GetAvatarRequest();
        request.setCallBack(new AbstractInvoker<GetAvatarResponse>() {
            @Override
            public void onSuccess(GetAvatarResponse response) {
                NotifyArgument.newBuilder().event("REFRESH_AVATAR_IN_SETTING").build().notifying();
                NotifyArgument.newBuilder().event("update.account.list.items").build().notifying();
            }

            @Override
            public void onBackground(GetAvatarResponse response) {
                Log.d(TAG, "avatar");
                // A successful reply without image data falls back to the small white placeholder,
                // so a later call sees the placeholder and fetches again.
                if (response.isSuccess()) {
                    if (response.getAvatar() != null) {
                        account.setAvatar(response.getAvatar());
                    } else {
                        account.setAvatar(Resources.Avatar.SMALL_WHITE);
                    }
                }
            }
        });

        Drawable avatar;

        avatar = account.getAvatar();

        // Fetches only when there is no usable avatar: null, zero minimum height, or the same
        // constant state as the placeholder; a stored placeholder therefore triggers a request, a
        // real image does not.
        if (avatar == null || avatar.getMinimumHeight() == 0 || avatar.getConstantState().equals(Resources.Avatar.SMALL_WHITE.getConstantState())) {
            request.execute(account.getConnections().getAuthClient());
        }
    }

    private void getProfile() {
        GetProfileRequest request = new GetProfileRequest();
        request.setCallBack(new AbstractInvoker<GetProfileResponse>() {
            @Override
            public void onSuccess(GetProfileResponse response) {
                super.onSuccess(response);
                // The DATA parameter holds the profile JSON, which Profile parses into a new
                // object that replaces the account's profile.
                String json = response.getParameter(GetProfileResponse.Struct.DATA);
                Profile p = new Profile().parseJSONObject(json);
                account.setProfile(p);

            }
        });
        // Like the avatar, status and status message requests, this one is sent through the auth
        // client held by the account's connections rather than on this instance directly.
        request.execute(account.getConnections().getAuthClient());

    }

    private void getStatusMessage() {
        GetStatusMessageRequest request = new GetStatusMessageRequest();
        request.setCallBack(new AbstractInvoker<GetStatusMessageResponse>() {
            @Override
            public void onSuccess(GetStatusMessageResponse response) {

                // Stores the DATA parameter as the account's status message.
                account.setStatusMessage(response.getParameter(GetStatusMessageResponse.Struct.DATA));
            }
        });
        request.execute(account.getConnections().getAuthClient());
    }

    private void getStatus() {
        GetStatusRequest request = new GetStatusRequest();
        request.setCallBack(new AbstractInvoker<GetStatusResponse>() {
            @Override
            public void onSuccess(GetStatusResponse response) {
                String status = response.getStatus();
                Log.d(TAG, "status: " + status);
                // An "offline" status leaves the account, the notification and listeners
                // untouched; any other value, including null, updates all three.
                if (!"offline".equals(status)) {
                    account.setConnectionStatus(response.getParameter(GetStatusResponse.Struct.DATA));
                    NotificationsController.getInstance().showNotifyAppRunning(account.getConnectionStatus());
                    NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.GET_MY_CONNECTION_STATUS_UPDATED").build().notifying();
                }
            }
        });
        request.execute(account.getConnections().getAuthClient());
    }

    /**
     * Обработчик событий соединения.
     * Наследует все методы {@link BaseClient.AbstractListener}.
     */
    class AuthClientALtLoginListener extends BaseClient.AbstractListener implements ALTLoginChain.ALtLoginListener {

        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            Log.d("AltLoginBroadcastReceiver", "Auth AltLogin onFail " + reason);
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);

            // ALT login and key retrieval errors both map to ALTLOGIN_ERROR, every other reason
            // maps to FAIL; without a reporter the failure is only logged.
            if (reporter != null) {
                if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR)
                    reporter.onAuthenticateFail(AsyncReporter.Reason.ALTLOGIN_ERROR);
                else
                    reporter.onAuthenticateFail(AsyncReporter.Reason.FAIL);
            }

        }

        @Override
        public void onSuccess(ALTLoginResponse altLoginResponse) {
            Log.d("AltLoginBroadcastReceiver", "Auth AltLogin Success");
            // Any exception in this block is logged and swallowed; since perforceAlt is last, a
            // throw in an earlier step skips the authorized state and initial fetches.
            try {
                Log.d(TAG, account.getLogin() + "|" + altLoginResponse + "|");

                Log.d(BaseClient.TAG, getClass().getSimpleName() + " auth onSuccess");
                // Detaches the account from the boot connection handler and records its node and
                // server key before the reporter hears of success.
                bootConnectionsHandler.disconnectAccount(account.getLogin());
                bootConnectionsHandler.updateNode((account.getLogin()),
                        account.getCurrentNode(), account.getServerPublicKey().get());
                Log.d(TAG, " auth onSuccess 285");
                if (reporter != null) {
                    Log.d(TAG, " auth onSuccess 287");
                    reporter.onAuthenticateSuccess();
                } else {
                    Log.d(TAG, "auth onSuccess 291 reporter == null");

                }
                Log.d(TAG, " auth onSuccess 293");
                perforceAlt(altLoginResponse);
                Log.d(TAG, " auth onSuccess 296");
            } catch (Exception e) {
                Log.d(TAG, "auth onSuccess exception line 297: " + e);

            }
        }

        @Override
        public void onConnect() {
            // Base handling runs first, then the account node and the application's server address
            // are set from the address this client connected to, and address changing is marked
            // finished.
            super.onConnect();
            isConnectedSUM = true;
            account.setCurrentNode(serverAddress);
            SUMApplication.app().setServerAddress(serverAddress);
            account.getConnections().setAddressChanging(false);
            Log.d("AltLoginBroadcastReceiver", "AuthOnConnect");
            // Queued messages go out right after connect, before login completes; perforceAlt
            // flushes the queue again after ALT success.
            sendMessageQueue();
            NotifyArgument
                    .newBuilder()
                    .with("login.activity.inet.status", 1)
                    .event("im.sum.chat.Login1.from.authclient")
                    .build()
                    .notifying();
            account.setChangeDataArrived(false);
            Log.d(TAG, "AuthClient connected " + SUMApplication.app().getNode() + " " + account.getServerPublicKey());
            Log.d("KeyFinder", "AuthClient connected " + SUMApplication.app().getNode() + " " + account.getServerPublicKey());
            if (!account.isEmpty()) {
                Log.d("AltSessionTest", "auth 279: " + account.getCurrentNode() + " " + account.getConnections().isNeedNewSessionKey());
                // A new session key is negotiated when the connections object asks for one;
                // otherwise the stored key for the current node is reused.
                ALTLoginChain.Mode mode = account.getConnections().isNeedNewSessionKey() ? ALTLoginChain.Mode.NEW_SESSION_KEY : ALTLoginChain.Mode.EXIST_SESSION_KEY;
                Log.d("ServerPublicKeyCheck", "1 node:" + account.getCurrentNode() + " key present:" + (account.getSessionKeyMap().get(account.getCurrentNode()) != null));
                // The chain reports back through this listener's onSuccess or onFail.
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(AuthClient.this)
                        .clientName("AuthClient")
                        .nodeUrl(account.getCurrentNode())
                        .mode(mode)
                        .listener(this)
                        .build()
                        .execute();
            } else {
                // аккаунт пуст, запрашиваем ключ сервера
                GetKeyUniqueRequest request = new GetKeyUniqueRequest();
                // The key request carries this device's ID.
                request.setDeviceUID(SUMApplication.app().getDeviceID());
                request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                    @Override
                    public void onBackground(GetKeyUniqueResponse response) {
                        if (response.isSuccess()) {
                            String key = response.getKey();
                            account.setServerPublicKey(key);
                            Log.d("KeyFinder", "AuthClient line 296 " + account.getServerPublicKey().get() + " " + SUMApplication.app().getNode());
                            // After the key is stored, the penadingAltLogin local broadcast
                            // announces it; on an unsuccessful reply nothing is stored or sent.
                            LocalBroadcastManager.getInstance(SUMApplication.app()).sendBroadcast(new Intent("penadingAltLogin"));
                        }
                    }
                });
                request.execute(getWebSocketConnection());
                // The reporter is told ACCOUNT_EMPTY at once, without waiting for the key
                // response.
                if (reporter != null)
                    reporter.onAuthenticateFail(AsyncReporter.Reason.ACCOUNT_EMPTY);
            }

            Debugger.d(DebugArg.newBuilder()
                    .type(DebugType.AUTH)
                    .additional("onConnect: " + AuthClient.this.serverAddress)
                    .build());
        }

        /**
         * Returns true for Login replies whose comment is RegisteredDevice, Exist or
         * UnregisteredDevice, which are then dropped; malformed JSON or a missing action or
         * comment field is caught and yields false, so such a message is handled normally.
         */
        private boolean checkIfUnnececcaryLoginRequest(String response) {
            JSONObject object;
            try {
                object = new JSONObject(response);
                if (object.getString("action").contentEquals("Login")) {
                    if (object.getString("comment").contentEquals("RegisteredDevice") ||
                            object.getString("comment").contentEquals("Exist") ||
                            object.getString("comment").contentEquals("UnregisteredDevice")) {
                        Log.d(TAG, "Removed Unnececcary Login Response: " + response);
                        return true;
                    }
                }

            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void handleResponse(String response) {
            Log.d(TAG, account.getLogin() + "|" + response + "|");
            // Surviving messages first complete any pending request in RequestsExecutor, then are
            // checked for server-pushed subactions.
            if (!checkIfUnnececcaryLoginRequest(response)) {
                Log.d("AuthSurvivedReq", response);
                RequestsExecutor.getInstance().handleResponse(response);

                try {
                    Debugger.d(DebugArg.newBuilder()
                            .type(DebugType.AUTH)
                            .additional("onMessage: ")
                            .response(response)
                            .build());
                    JSONObject obj = new JSONObject(response);

                    // Messages without a subaction field skip the dispatch below; the checks are
                    // separate ifs, but a single value can match only one of them.
                    Optional<String> result = JSONUtiles.extractFieldIfExist(response, ALTLoginResponse.Struct.SUBACTION);
                    Log.d(TAG, "answer: " + response);
                    if (result.isPresent()) {
                        if ("Alt".equals(result.get())) {
                            Log.d(TAG, "343");
                            // A pushed Alt reply goes through the same path as the chain's success
                            // callback.
                            perforceAlt(ALTLoginResponse.parse(response));
                        }
                        if ("GetStatus".contentEquals(result.get())) {
                            Log.d(TAG, "346");
                            perfomProfile(obj);
                        }
                        if ("BillingUpdate".contentEquals(result.get())) {
                            updateBillingInfo();
                        }
                    }
                } catch (Exception e) {
                    // Parse failures and handler exceptions are reported through EventController
                    // with the raw response instead of propagating.
                    EventController.e(DebugArg.newBuilder()
                            .exception(e).response(response).sources(this).build());
                }
            }
        }

        /**
         * Failure responses do nothing; on success isFirst is cleared before the initial fetches,
         * so later Alt successes only repeat the queue flush, double-device handling, the auth
         * event and billing refresh.
         */
        private void perforceAlt(ALTLoginResponse response) {
            if (response.isSuccess()) {
                isAuthorized = true;
                sendMessageQueue();
                checkQueue();
                if (isFirst) {
                    isFirst = false;
                    getAvatar();
                    getStatusMessage();
                    getProfile();
                    getStatus();
                    // Devices are fetched for every account slot (numbered from 1).
                    if (account.getAccountNumber() > 0) {
                        getDevices();
                    }
                    keyExist();
                }
                doubleDeviceProcess(response);
                generateEvent(response);
                // Billing is refreshed on every successful Alt, not only the first.
                account.getBillingManager().refreshAndLoadBillingInfo();
            }
        }

        /**
         * Requests key parameters and, on success, saves them through the account's crypt params.
         */
        private void keyExist() {
            KeyExistRequest keyExistRequest = new KeyExistRequest();
            keyExistRequest.setCallBack(new AbstractInvoker<KeyExistResponse>() {
                @Override
                public void onBackground(final KeyExistResponse response) {
                    Log.d("KeyExistResponse", response.toString());
                    if (response.isSuccess()) {
                        account.getCryptParams().saveAccountCryptoParams(account, response);
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    // Each timeout re-sends the same request to this client, with no retry limit.
                    super.onResponseTimeOut(request);
                    request.execute(AuthClient.this);
                }
            });

            keyExistRequest.execute(AuthClient.this);

        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, final Exception e) {
            Log.d("AltLoginBroadcastReceiver", "Auth onDisconnect " + e);
            // Authorization is dropped before the base disconnect handling runs.
            isAuthorized = false;
            super.onDisconnect(code, e);
            Log.d("KeyFinder", "AuthCLient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
            Debugger.d(DebugArg.newBuilder()
                    .type(DebugType.AUTH)
                    .additional("onDisconnect: " + AuthClient.this.serverAddress +
                            " code:" + code + " reason:" + e)
                    .build());
            // The notification follows the application's current account, which may differ from
            // this client's account: "offline" when nobody is logged in, there is no current
            // account or its status is offline, "working" otherwise.
            if (!SUMApplication.app().isLogged() || SUMApplication.app().getCurrentAccount() == null ||
                    "offline".contentEquals(SUMApplication.app().getCurrentAccount().getConnectionStatus())) {
                NotificationsController.getInstance().showNotifyAppRunning("offline");
            } else {
                NotificationsController.getInstance().showNotifyAppRunning("working");
            }
        }
    }

    //------------------callback-----------

    public interface AsyncReporter {
        /**
         * ACCOUNT_EMPTY is sent when the account had no data on connect, ALTLOGIN_ERROR for ALT
         * login or key errors, FAIL for any other chain failure.
         */
        enum Reason {
            ACCOUNT_EMPTY, FAIL, ALTLOGIN_ERROR
        }

        void onAuthenticateFail(Reason reason);

        void onAuthenticateSuccess();
    }
}
