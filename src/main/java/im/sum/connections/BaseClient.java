/*
 * Shared websocket behaviour for the app's node clients: a subclass maps an address to uri in
 * setServerAddress, builds webSocketConnection with a listener derived from AbstractListener, and
 * handles each decoded server message in handleResponse. Outgoing text becomes a MessagePayload
 * and, except for AuthClient, is kept in the resend queue under its id until prepareResponse finds
 * a response for it. The listener keeps isRealConnected, isConnectedSUM and wasConnected in step
 * with socket events and reconnects after unplanned drops, while permissiveClose marks one close
 * as intended. For AuthClient, more than five unplanned closes while online since the last connect
 * make the account change address instead.
 */
package im.sum.connections;

import com.codebutler.android_websockets.PongHandler;
import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.chat.InternetUtils;
import im.sum.chat.Utils;
import im.sum.connections.control.messages.MessagePayload;
import im.sum.connections.control.messages.MessageQueueResend;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.Zip;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class BaseClient implements PongHandler {

    protected static final String TAG = BaseClient.class.getSimpleName();

    /**
     * Unplanned AuthClient closes counted while online since the last successful connect;
     * needChangeAddress asks for an address change once it passes 5.
     */
    private int closeCodeCount;
    /**
     * Private, so only the listener callbacks below change it; unlike isConnectedSUM, subclasses
     * cannot set it.
     */
    private boolean isRealConnected;
    /**
     * True once a connection succeeded or a CONNECT_EXCEPTION close was reported; canReconnect and
     * canReconnectChangeNode depend on it.
     */
    protected boolean wasConnected;
    /**
     * Set before an intended close; onDisconnect then skips the reconnect and resets it, so it
     * covers a single disconnect.
     */
    public boolean permissiveClose = false;
    public boolean isConnectedSUM = false; //основной флаг подключения клиента к ноде
    public boolean isAllConnectionsUpped = false;
    protected List<BasicNameValuePair> extraHeaders = Collections.singletonList(new BasicNameValuePair("Cookie", "session=abcd"));

    protected Iterator<String> nodeIterator;
    protected String serverPort = "8080";

    /**
     * Private and only ever set to true, so connect() opens the socket at most once per instance;
     * later attempts go through reconnect or reconnectToAddress.
     */
    private boolean initialized = false;

    protected AuthClient.AsyncReporter reporter;
    /**
     * Holds sent payloads by id until a response acknowledges them; send starts it when the client
     * is not marked connected.
     */
    protected MessageQueueResend resender = new MessageQueueResend(this);

    protected WebSocketClient webSocketConnection = null;

    protected Account account = null;

    protected String serverAddress;
    /**
     * Built by the subclass's setServerAddress; connect() requires it to be non-null.
     */
    protected URI uri;

    public boolean isConnectedSUM() {
        return isConnectedSUM;
    }

    public boolean isRealConnected() {
        return isRealConnected;
    }

    public void connect() {
        // All three checks must hold, otherwise the call does nothing; checkNotNull throws
        // NullPointerException if no address was ever set.
        if (!isRealConnected() && !initialized && webSocketConnection != null) {
            webSocketConnection.connect( Preconditions.checkNotNull(uri) );
            Log.d(TAG, getClass().getSimpleName() + " try to connect: " + serverAddress);
            initialized = true;
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public abstract void setServerAddress(String newServerAddress);

    protected void sendMessageQueue(){
        resender.start();
    }

    public void disconnect() {
        Log.d(TAG, getClass().getSimpleName() + " disconnect");
        if (webSocketConnection != null){
            webSocketConnection.disconnect();
        }
    }

    public void reconnect() {
        Log.d(TAG, getClass().getSimpleName() + " reconnect: " + getClass().getSimpleName());
        // Skipped while the socket is connected, so calling this on a live client has no effect.
        if (webSocketConnection != null && !isRealConnected()) {
            Log.d(TAG, getClass().getSimpleName() + " reconnect: this.webSocketConnection != null && !isRealConnected()");
            webSocketConnection.reconnect();
        }
    }

    public void reconnectToAddress(String newServerAddress) {
        Log.d(TAG, getClass().getSimpleName() + " reconnectToAddress " + newServerAddress);
        // setServerAddress must run before uri is read below because it rebuilds uri for the new
        // address; permissiveClose is cleared so later drops count as unplanned again.
        permissiveClose = false;
        setServerAddress(newServerAddress);
        if (webSocketConnection != null) {
            webSocketConnection.reconnectToAddress(uri);
        }
    }

    public void send(Object message) {
        send(message.toString());
    }

    public void send(byte[] file){
        // A null array is ignored; bytes bypass the resend queue and the isConnectedSUM check.
        if (file != null)
            webSocketConnection.send(file);
    }

    public void setReporter(AuthClient.AsyncReporter asyncReporter) {
        this.reporter = asyncReporter;
    }

    public void send(String text) {
        // Example: for a non-auth client with isConnectedSUM false, the payload is stored under
        // its id and the resender is started instead of writing to the socket; with isConnectedSUM
        // true the item is written and a ping carrying the id follows.
        MessagePayload payload = MessagePayload.valueOf(text);
        // AuthClient payloads are not stored for resending.
        if (!(this instanceof AuthClient)) {
            resender.put(payload.id, payload);
        }

        if (webSocketConnection != null) {
            if (isConnectedSUM) {
                Log.d("SEND", getClass().getSimpleName() + " " + text + "not cached");
                webSocketConnection.send(payload.item);
                webSocketConnection.ping(payload.id);
            } else {
                Log.d(TAG, getClass().getSimpleName() + " cached item: " + text);
                sendMessageQueue();
            }
        } else {
            Log.d(TAG, getClass().getSimpleName() + " webSocketConnection is Null: " + text);
        }
    }

    protected void checkQueue(){
        resender.checkQueue();
    }


    //------------Listeners------------------------
    abstract class AbstractListener implements WebSocketClient.Listener {

        /**
         * Reset to true on the AuthClient change-address path in onDisconnect.
         */
        protected boolean isFirst = true;

        @Override
        public void onConnect() {
            Log.d(TAG+getClass().getSimpleName(), "onConnect " + serverAddress + " from nodes: " + SUMApplication.app().getNodesList());
            // A successful connect restarts the count of unplanned closes used by
            // needChangeAddress.
            closeCodeCount = 0;
            BaseClient.this.isRealConnected = true;
            BaseClient.this.wasConnected = true;
            EventController.e(DebugArg.newBuilder()
                    .sources(getClass())
                    .type(DebugType.RECONNECT)
                    .additional("onConnect: " + serverAddress)
                    .build());
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {
            Log.d(TAG, getClass().getSimpleName() +
                    " onDisconnect: code - " + code +
                    ", reason - " + Utils.fullStackTrace(reason));
            // Both connection flags drop before any decision, so send() queues messages from this
            // point.
            isRealConnected = false;
            BaseClient.this.isConnectedSUM = false;

            // A failed connect attempt also counts as wasConnected, so canReconnect can return
            // true even if no connection ever succeeded.
            if (code == WebSocketClient.CloseCode.CONNECT_EXCEPTION) {
                wasConnected = true;
            }

            // Only AuthClient, and only on an unplanned close, can switch address; returning here
            // skips both the plain reconnect and the permissiveClose reset.
            if (BaseClient.this instanceof AuthClient && !permissiveClose) {
                Log.d(TAG, "Auth reconnect check needChangeAddress");
                if (needChangeAddress(code)) {
                    Log.d(TAG, getClass().getSimpleName() + " needChangeAddress");
                    isFirst = true;
                    account.connections.changeAddress(account);
                    return;
                }
            }

            Log.d(TAG, getClass().getSimpleName() + "Internet available: " + InternetUtils.isInternetAvailable(SUMApplication.app()) + " permissiveClose: " + permissiveClose);
            // Reconnects to the same uri only when online and the close was unplanned; after
            // close() sets permissiveClose, this is skipped and the flag is reset below.
            if (InternetUtils.isInternetAvailable(SUMApplication.app()) && !permissiveClose) {
                webSocketConnection.reconnect();
            }
            permissiveClose = false;
        }

        private boolean needChangeAddress(WebSocketClient.CloseCode code) {
            boolean needChange = false;
            // Offline closes are not counted, so losing the network alone never forces an address
            // change.
            if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
                Log.d(TAG, getClass().getSimpleName() + " change isInternetAvailable address: " + needChange);
                return needChange;
            }
            closeCodeCount++;
            // Example: the sixth counted close brings closeCodeCount to 6, which exceeds 5 and
            // requests the change; the counter is not reset here, so each further counted close
            // also requests it until onConnect clears it.
            if (closeCodeCount > 5) {
                needChange = true;
            }
            Log.d(TAG, getClass().getSimpleName() + " change address: " + needChange);
            return needChange;
        }

        @Override
        public void onMessage(String answer) {
            prepareResponse(answer);
        }

        private void prepareResponse(String response) {
            Optional<MessagePayload> cachedItemOptional = MessagePayload.getIfExist(response);
            // Removes the acknowledged payload from the resend queue before the full response is
            // handed to handleResponse.
            if (cachedItemOptional.isPresent()) {
                BaseClient.this.resender.remove(cachedItemOptional.get().id);
            }
            //Call back to concrete user of client
            handleResponse(response);
        }

        protected abstract void handleResponse(String answer);

        @Override
        public void onMessage(byte[] data) {
            try {
                // Binary frames are decompressed and handled like text; any exception, from
                // decompression or from handleResponse, is dropped without logging.
                prepareResponse(Zip.decompress(data));
            } catch (Exception ignore) {
            }
        }

    }

    public boolean isConnected() {
        // Asks the WebSocketClient itself, so the result can differ from isRealConnected and
        // isConnectedSUM, which are tracked in this class.
        return webSocketConnection != null && webSocketConnection.isConnected();
    }

    public WebSocketClient getWebSocketConnection() {
        return webSocketConnection;
    }

    public boolean canReconnect() {
        Log.d("AccountConnections", ": " + wasConnected+" "+!permissiveClose+" "+getClass().getSimpleName());
        // True only after a connection or a failed connect attempt, and while no intended close is
        // pending.
        return wasConnected && !permissiveClose;
    }

    public boolean canReconnectChangeNode() {
        Log.d("AccountConnections", ": " + wasConnected);
        // Unlike canReconnect, ignores permissiveClose.
        return wasConnected;
    }

    public void close() {
        // Set before disconnect so the listener's onDisconnect sees the close as intended and does
        // not reconnect.
        permissiveClose = true;
        disconnect();
    }
}
