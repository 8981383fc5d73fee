/*
 * Keeps one account's push websocket open and turns what the server pushes into notifications.
 * connect takes the account's current node and builds a wss URI from it and serverPort, then opens
 * the socket. When the socket opens, the inner listener starts an ALT login chain. On success the
 * listener marks the client connected, flushes queued data, posts the response on a local EventBus
 * and tells any pending reporter. Incoming frames go to RequestsExecutor first. Frames it does not
 * claim are parsed as push messages and become call or message notifications, unless the target
 * account is current and already connected.
 */
package im.sum.connections;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.IncomingGroupMessHandler;
import im.sum.controllers.IncomingHandler;
import im.sum.controllers.IncomingMessagesHandler;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.push.PushMessage;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.event.argument.ErrorArgs;
import im.sum.notifications.NotificationFormatter;
import im.sum.notifications.Payload;
import im.sum.notifications.gcmhandlers.CallGCMHandler;
import im.sum.notifications.gcmhandlers.MessageGCMHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;

import java.util.Map;

/**
 * this class represent Push connection
 * */

public class SumPushClient extends BaseClient {

    private static final String TAG = SumPushClient.class.getSimpleName();

    private MessageGCMHandler messageGCMHandler;
    private CallGCMHandler callGCMHandler;

    /**
     * Suffix passed to Utils.toWssURI together with the node address in setServerAddress.
     */
    protected String serverPort = "3128/Push";

    /**
     * Counts ALT login and GetKey failures on the node the socket is already using. onConnect
     * resets it to zero. Once it reaches 10, each further failure shows a toast instead of
     * counting.
     */
    private int altLoginAttempts = 0;

    /**
     * Immutable map from pushed event names to the handlers for direct and group chat messages,
     * built once in the constructor for this account.
     */
    private Map<String, IncomingHandler> HANDLERS;

    /**
     * Local bus that receives the ALTLoginResponse on login success and the close code on
     * disconnect.
     */
    private EventBus PushClientEvent;

    /**
     * One formatter is reused for every push, so handleData calls addPayload before each format
     * call.
     */
    private NotificationFormatter notificationFormatter;



    public SumPushClient(Account account) {
       super();
       this.account = account;
       PushClientEvent = new EventBus();
       HANDLERS = new ImmutableMap.Builder<String, IncomingHandler>()
               .put("ChatsNewMessage", new IncomingMessagesHandler(account))
               .put("GroupChatsNewMessage", new IncomingGroupMessHandler(this.account))
               .build();
       // The socket sends its lifecycle events and frames to PushClientALtLoginListener, so the
       // login chain starts from that listener's onConnect.
       webSocketConnection = new WebSocketClient(
               "PushClient",
               new PushClientALtLoginListener(),
               extraHeaders,
               this
       );
       this.callGCMHandler = new CallGCMHandler();
       this.messageGCMHandler = new MessageGCMHandler();
       this.notificationFormatter = new NotificationFormatter();
       // Socket read timeout of 200000 ms, which is 200 seconds.
       webSocketConnection.setSoTimeout(200000);

   }

     @Override
     public void setServerAddress(String serverAddress) {
         Log.d(TAG,"push: " + serverAddress);
         this.serverAddress = serverAddress;
         // uri is rebuilt on every call, so the next connect opens the new node.
         uri = Utils.toWssURI(serverAddress , serverPort);
      }

     @Override
     public void send(final String data) {
         Log.d("DEBUG_TEST", "PushClient:" + data);
         super.send(data);
      }

      @Override
      public void connect() {
         Log.d(TAG, "connect()");
         // With no account or no current node, connect only logs the entry line and opens nothing.
         if (account != null && account.getCurrentNode() != null){
           // The address is set before super.connect so the socket opens the account's current
           // node.
           setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
           super.connect();
          Log.d(TAG, "connect() " + account.getLogin() + " to node: " + account.getCurrentNode());
          }
      }

    // ALt login with SessionKey
    ALTLoginChain.Mode currentPushClientMode = ALTLoginChain.Mode.EXIST_SESSION_KEY;

    /**
     * Class for controlling Push- connection routine
     * Requests GetKey and AltLoginRequest
     * Provides handling messages
     * Implements callbacks
     */
    class PushClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

        /**
         * Only ALTLOGIN_ERROR and GETKEY_ERROR lead to action. If the socket is still on the
         * account's current node, the failure is counted. Otherwise the client reconnects to that
         * current node. For every reason, a pending reporter then gets FAIL.
         */
        @Override
        public void onFail(final ALTLoginChain.Reason reason) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);
            Log.d(TAG, "onFail: " + reason + " " + account.getLogin() + " " + account.getCurrentNode() + " " + account.getServerPublicKey());
            if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR
                    || reason == ALTLoginChain.Reason.GETKEY_ERROR) {
                Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
                // A null serverAddress, or a node that has changed since connect, takes the
                // reconnect branch.
                if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())){
                    Log.d(TAG, "serverAddress!=null && equals to account.getCurrentNode()");
                    if (altLoginAttempts < 10) {
                        altLoginAttempts++;
                        Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
                    }
                    else {
                        // The toast is posted to the main looper so it shows on the UI thread,
                        // whichever thread reported the failure.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                SToast.showFast("PushClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
                    reconnectToAddress(account.getCurrentNode());
                }
            } else {
                Log.d(TAG, "else onFail reason: " + reason);
            }
            // The reporter is cleared after one report, so later results do not report to it
            // again.
            if (reporter != null) {
                reporter.onAuthenticateFail(AuthClient.AsyncReporter.Reason.FAIL);
                reporter = null;
            }

        }

        /**
         * Order on success: mark connected, flush the send queue, post the response on the local
         * bus, register for double-device sync if flagged, notify the reporter once, then
         * checkQueue.
         */
        @Override
        public void onSuccess(ALTLoginResponse s) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " auth onSuccess");
            Log.d("P2PController", getClass().getSimpleName() + " auth onSuccess");
            Log.d(TAG, "onSuccess: " + s);
            EventController.e(DebugArg.newBuilder()
                    .sources(getClass())
                    .type(DebugType.RECONNECT)
                    .additional("onSuccess auth")
                    .build());
            isConnectedSUM = true;
            sendMessageQueue();
            PushClientEvent.post(s);
            // proceed Double device sync
            if(s.isSyncDouble()){
                Log.d("DevTest1", "Mess AltProcess: 97");
                // Adds this account to the DoubleDeviceAltHandler singleton only when the response
                // asks for double-device sync.
                DoubleDeviceAltHandler.getInstance().add(account);
            }

            if (reporter != null) {
                reporter.onAuthenticateSuccess();
                reporter = null;
            }
            checkQueue();
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
            Log.d(TAG, "PushClient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
            super.onDisconnect(code, error);
            // The close code is posted on the local bus after the base class has handled the
            // disconnect.
            PushClientEvent.post(code);
        }

        @Override
        public void onConnect() {
            super.onConnect();
            Log.d(TAG, TAG + " onConnect()");
            Log.d("KeyFinder", "PushClient onConnect() " + account.getCurrentNode() + " " + account.getServerPublicKey());
            // The failure counter restarts for each new socket, so the limit of 10 applies per
            // connection.
            altLoginAttempts = 0;
            // No login is attempted for an empty account. The mode comes from
            // currentPushClientMode, which is EXIST_SESSION_KEY by default, so the stored server
            // key is reused. needKeyThrowClient makes any GetKey request go over this push socket.
            if (!account.isEmpty()) {
                Log.d(TAG, "Account is not empty waiting for altLogin");
                ALTLoginChain.Mode mode = currentPushClientMode;
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(SumPushClient.this)
                        .nodeUrl(account.getCurrentNode())
                        .clientName("PushClient")
                        .mode(mode)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }
        /**
         * passes the answer to RequestsExecutor,
         * answers it does not handle are treated as pushed data
         *
         * @param answer  - json string
         */
        @Override
        protected void handleResponse(String answer) {
            Log.d(TAG, answer);
            // handleResponse returns false when the answer matches no pending request. Only then
            // is it treated as pushed data.
            if (!RequestsExecutor.getInstance().handleResponse(answer)) {
                handleData(answer);
            }
        }

        /**
         * Empty frames are skipped. Any parse or notification exception is caught and logged, then
         * sent to EventController with the raw data in the reason, so it never reaches the socket
         * listener.
         */
        protected void handleData(String pushedData) {
            Log.d(TAG, "handleData: " + pushedData);
            if (!pushedData.isEmpty()) {
                try {
                    PushMessage pushMessage = new PushMessage(pushedData);
                    String stringerPayload = pushMessage.getPayload();
                    if (stringerPayload != null) {
                        Optional<Payload> payloadOptions = Payload.build(stringerPayload);
                        if (payloadOptions.isPresent()) {
                            Payload payload = payloadOptions.get();
                            // addPayload is called again before each format call, so both the
                            // title and the message use this push's payload.
                            String title = notificationFormatter
                                    .addPayload(payload)
                                    .handleTitle(pushMessage.getTitle());
                            String message = notificationFormatter
                                    .addPayload(payload)
                                    .handleMessage(pushMessage.getMessage());
                            // message text "null" is shown as deleted
                            if (message != null && message.equals("null")){
                                message = MessageData.DELETED;
                            }
                            // Ignored pushes create no notification at all. Otherwise call
                            // payloads go to the call notifier and everything else becomes a
                            // message notification.
                            if (!ignoreMessage(payload)) {
                                if (payload.isCall()) {
                                    callGCMHandler.callNotify(payload);
                                } else {
                                    messageGCMHandler.sendNotification(title, message, payload);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "error: " + Utils.fullStackTrace(e));
                    EventController.e(ErrorArgs.newBuilder().exception(e).reason("unsupported:" + pushedData).build());
                }


            }
        }

        /**
         * Looks up the receiving account by the payload's receiver. The push is suppressed if that
         * account is current and its messages client is connected. It is also suppressed if the
         * sender is "SafeUM", the account is current and its auth client is really connected. An
         * unknown receiver is never suppressed.
         */
        private boolean ignoreMessage(Payload payload) {
            Account account = SUMApplication.app()
                    .getAccountManager()
                    .getAccount(payload.getReciever());
            boolean result = false;
            if(account != null
                    && account.getConnections().getMessagesClient().isConnectedSUM()
                    && account.isCurrent()){
              result = true;
              Log.d(TAG, "ignored message: " + payload);
            } else if (account != null
                    && "SafeUM".contentEquals(payload.getSender())
                    && account.getConnections().getAuthClient().isRealConnected()
                    && account.isCurrent()) {
                result = true;
            }
            return result;
        }
    }
}
