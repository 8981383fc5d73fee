/*
 * Opens a websocket to the Reg path of an explicitly given server and passes every incoming
 * message to RequestsExecutor. It runs no login chain, so the client counts as connected, and
 * sends its queue, as soon as the socket opens.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;

import im.sum.apihandler.RequestsExecutor;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.net.URI;

public class RegisterClient extends BaseClient {

    public static final String TAG = RegisterClient.class.getSimpleName();

    protected String serverPort = "8080/Reg";

    public RegisterClient(Account account) {
        super();
        this.account = account;

        webSocketConnection = new WebSocketClient("RegisterClient", new RegisterClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        // A null address fails at once with a message naming this class, before the URI is built.
        Preconditions.checkNotNull(serverAddress, getClass().getSimpleName() + " server address is NULL!");
        this.serverAddress = serverAddress;
        uri = URI.create("wss://" + serverAddress + ":" + serverPort);
    }

    class RegisterClientListener extends AbstractListener {

        @Override
        public void onConnect() {
            super.onConnect();
            // With no login step, the socket opening alone marks the client as ready and releases
            // queued messages.
            isConnectedSUM = true;
            sendMessageQueue();
            Log.d("MessageService", "Connected to register server!");
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {
            super.onDisconnect(code, reason);
            Log.d("BaseClient", RegisterClient.TAG + " " + code + " " + reason);
        }

        @Override
        protected void handleResponse(String answer) {
            // Its boolean result is ignored, since no other routing exists for this client.
            RequestsExecutor.getInstance().handleResponse(answer);
        }
    }
}
