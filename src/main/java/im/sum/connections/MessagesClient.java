/*
 * Keeps a websocket to the account's current node on the Chats path, logs in with the ALT login
 * chain each time the socket opens, and routes what the server sends. The inner listener is the
 * socket's callback. onConnect resets the failure counter and starts the chain with the mode last
 * given to setKeyMode. onSuccess marks the client as logged in, sends queued messages, posts the
 * login response on the event bus that register() hands out, and notifies any pending reporter
 * once. Incoming text goes to RequestsExecutor first; only text it does not take is routed by its
 * "action" field to one of three fixed handlers.
 */
package im.sum.connections;

import android.os.Handler;
import android.os.Looper;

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
import im.sum.controllers.IncomingVoiceMessageHandler;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.p2p.controllers.AbstractP2PController;
import im.sum.store.Account;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

import java.util.Map;

public class MessagesClient extends BaseClient {

    private static final String TAG = MessagesClient.class.getSimpleName();

    /**
     * Port and path in one string; setServerAddress passes it to Utils.toWssURI together with the
     * address.
     */
    protected String serverPort = "8080/Chats";

    /**
     * Keyed by the message's "action" value. An action with no entry here is dropped without
     * error.
     */
    private Map<String, IncomingHandler> handlers;
    /**
     * Bus owned by this client; subscribers join through register(). It carries an
     * ALTLoginResponse on each successful login and a CloseCode on each disconnect.
     */
    private EventBus messagesClientEvent;
    /**
     * Counts failed logins against an unchanged node. onConnect resets it to zero and onFail stops
     * raising it at 10.
     */
    private int altLoginAttempts = 0;
    /**
     * Read in every onConnect, so a setKeyMode call affects only logins that start after it.
     */
    ALTLoginChain.Mode currentMessageClientMode = ALTLoginChain.Mode.EXIST_SESSION_KEY;

    public MessagesClient(Account account) {
        super();
        this.account = account;
        this.messagesClientEvent = new EventBus();
        // ImmutableMap.Builder rejects duplicate keys at build(), so each action string may appear
        // only once.
        handlers = new ImmutableMap.Builder<String, IncomingHandler>()
                .put("ChatsNewMessage", new IncomingMessagesHandler(account))
                .put("GroupChatsNewMessage", new IncomingGroupMessHandler(account))
                .put("ChatsNewVoiceMessage", new IncomingVoiceMessageHandler(account))
                .build();

        // The listener created here receives every socket event; the read timeout is 7000 ms.
        webSocketConnection = new WebSocketClient("MessageClient", new MessageClientALtLoginListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    public void setKeyMode(ALTLoginChain.Mode mode) {
        currentMessageClientMode = mode;
    }

    public void register(AbstractP2PController.ClientEventListner eventListener) {
        eventListener.register(messagesClientEvent);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        Log.d("SRQWE", "MESSAGE " + serverAddress);
        this.serverAddress = serverAddress;
        // The URI is rebuilt on every call, so a new address takes effect at the next connect.
        uri = Utils.toWssURI(serverAddress, serverPort);
        Log.d("URI_TEST", "port: " + serverPort + "uri: " + uri.toString());
    }

    @Override
    public void send(String request) {
        Log.d("DEBUG_TEST", "MessClient:" + request);
        super.send(request);
    }

    @Override
    public void connect() {
        // The address is always refreshed from the account before connecting. checkNotNull throws
        // NullPointerException when the account has no current node, so no connection is
        // attempted.
        setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
        super.connect();
    }

    class MessageClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {
        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);
            Log.d(TAG, "onFail: " + reason + " session present: " + (account.getSessionID() != null));
            if(reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR){
                Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
                // If the account's node has moved since this client connected, or no address was
                // ever set, the client reconnects to the new node instead of counting. For the
                // same node, failures 1 to 10 only raise the counter. From the eleventh failure
                // on, each one shows a toast, and the counter stays at 10 until the next
                // onConnect.
                if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())) {
                    Log.d(TAG, "serverAddress!=null && equals to account.getCurrentNode()");
                    // same node: count failures and only warn once the limit is reached
                    if(altLoginAttempts < 10) {
                        altLoginAttempts++;
                        Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
                    } else{
                        // The toast is posted to the main looper, so it runs on the main thread
                        // whichever thread calls onFail.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                SToast.showFast("MessageClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
                    reconnectToAddress(account.getCurrentNode());
                }
            } else{
                Log.d(TAG, "else onFail reason: " + reason);
            }

            // Runs for every failure reason. The reporter is cleared after use, so it hears of at
            // most one outcome.
            if (reporter != null) {
                reporter.onAuthenticateFail(AuthClient.AsyncReporter.Reason.FAIL);
                reporter = null;
            }
        }

        @Override
        public void onSuccess(ALTLoginResponse response) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " auth onSuccess");
            Log.d("P2PController", getClass().getSimpleName() + " auth onSuccess");
            Log.d(TAG, "onSuccess: " + response);

            EventController.e(DebugArg.newBuilder()
                    .sources(getClass())
                    .type(DebugType.RECONNECT)
                    .additional("onSuccess auth")
                    .build());

            // Marks the client as logged in before sending the queued messages.
            isConnectedSUM = true;
            sendMessageQueue();

            // Subscribers receive the full login response.
            messagesClientEvent.post(response);

            // When the server asks for double-device sync, the account is handed to the
            // DoubleDeviceAltHandler singleton.
            if (response.isSyncDouble()) {
                Log.d("DevTest1", "Mess AltProcess: 97");
                DoubleDeviceAltHandler.getInstance().add(account);
            }

            if (reporter != null) {
                reporter.onAuthenticateSuccess();
                reporter = null;
            }
            // checkQueue runs last, after the reporter has been told of success.
            checkQueue();
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {
            super.onDisconnect(code, reason);
            // The close code goes out on the same bus as login responses, so subscribers tell the
            // two apart by type.
            messagesClientEvent.post(code);
            Log.d("KeyFinder", "MessageClient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
        }

        @Override
        public void onConnect() {
            super.onConnect();
            Log.d("P2PController", getClass().getSimpleName() + " onConnect");
            Log.d("KeyFinder", "MessageClient onConnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
            // Every fresh socket opening starts the failure count again from zero.
            altLoginAttempts = 0;
            // An empty account skips login, and the socket stays open without a session.
            if (!account.isEmpty()) {
                ALTLoginChain.Mode mode = currentMessageClientMode;

                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(MessagesClient.this)
                        .nodeUrl(account.getCurrentNode())
                        .clientName("MessagesClient")
                        .mode(mode)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }

        @Override
        protected void handleResponse(final String answer) {
            Log.d(TAG, answer);

            Log.d("From messages server", "|" + answer + "|");

            // RequestsExecutor returns true when the answer belonged to one of its requests, and
            // then routing stops.
            if (RequestsExecutor.getInstance().handleResponse(answer)) return;

            Optional<String> action = JSONUtiles.extractFieldIfExist(answer, "action");

            // Messages with no "action" field are dropped here.
            if (action.isPresent()) {
                IncomingHandler handler = handlers.get(action.get());
                if (handler != null) {
                    handler.handle(answer);
                }
            }
        }
    }
}
