/*
 * Runs the ALT login for one client connection as a chain of requests. build checks the required
 * inputs and prepares a strategy, and execute runs its first step. In EXIST_SESSION_KEY mode the
 * chain sends an ALT login encrypted with the account's stored server public key. In
 * NEW_SESSION_KEY mode it first requests a unique key, stores it on the account, then sends the
 * ALT login. Each request carries its own callback and retry counter, and the listener finally
 * gets onSuccess with the response or onFail with a Reason.
 */
package im.sum.connections.control;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.connections.AuthClient;
import im.sum.connections.BaseClient;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.CheckServerKey;
import im.sum.data_types.api.security.CheckServerKeyResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.json.JSONObject;

public class ALTLoginChain {

    /**
     * Uses BaseClient's simple name, so chain logs share the base client's tag.
     */
    public static final String TAG = BaseClient.class.getSimpleName();

    private final Account account;
    private final Mode mode;
    private final String clientName;
    private final String nodeAddress;
    /**
     * When true, the first GetKey request goes over this chain's own socket; otherwise it goes
     * over the account's auth client.
     */
    private boolean needKeyThrowClient;
    private final ALtLoginListener ALtLoginListener;
    private final WebSocketClient client;
    private final EncryptHelper encryptor;
    private boolean needCheckServerKey;
    /**
     * Created only when the builder's client is an AuthClient and the server-key check flag is
     * set.
     */
    private CheckServerKey checkServerKey;
    private Runnable strategy;

    /**
     * Throws NullPointerException if the account, mode, listener, client socket, session ID or
     * login is missing, or if no client was given. clientName and nodeAddress may be null; they
     * only appear in logs.
     */
    private ALTLoginChain(Builder builder){
        this.needKeyThrowClient = builder.needKeyThrowClient;
        this.account =  Preconditions.checkNotNull(builder.account);
        this.mode = Preconditions.checkNotNull(builder.mode);
        this.clientName = builder.clientName;
        this.nodeAddress = builder.nodeAddress;
        this.ALtLoginListener = Preconditions.checkNotNull(builder.ALtLoginListener);
        // The chain keeps the client's socket rather than the BaseClient, so ALT login and its
        // retries always go to that socket.
        this.client =  Preconditions.checkNotNull(builder.client.getWebSocketConnection());
        this.needCheckServerKey = builder.needCheckServerKey;
        Preconditions.checkNotNull(account.getSessionID());
        Preconditions.checkNotNull(account.getLogin());
        this.encryptor = new EncryptHelper();
        if(builder.client instanceof AuthClient && needCheckServerKey){
            checkServerKey = createCheckServerKey();
        }
        strategy = createStrategy();
    }

    public static Builder newALTLoginChain(){
        return new Builder();
    }

    /**
     * The runnable picks the first step at run time from the key-check flag, the mode and
     * needKeyThrowClient. In EXIST_SESSION_KEY mode with no stored key, nothing is sent and the
     * listener is never called.
     */
    private Runnable createStrategy(){
        return new Runnable(){
            @Override
            public void run() {

                if(needCheckServerKey){
                    checkServerKey.execute(client);
                } else if (mode == Mode.NEW_SESSION_KEY){
                    if (needKeyThrowClient) {
                        createGetKeyRequest().execute(client);
                    } else {
                        // The key request goes over the auth client, but on success the ALT login
                        // still goes to this chain's socket.
                        createGetKeyRequest().execute(account.getConnections().getAuthClient());
                    }
                } else {
                    Optional<String> sessionKey = account.getServerPublicKey();
                    if(sessionKey.isPresent()){
                        createAltLoginRequest(sessionKey.get()).execute(client);
                    }
                }
            }
        };
    }

    /**
     * In EXIST_SESSION_KEY mode a stored key is required here, otherwise IllegalArgumentException.
     * An error response is resent while attempts remain; after that, the error response itself
     * goes to the signature check. A valid signature continues by mode, and an invalid one reports
     * FAIL_SIGNATURE.
     */
    private CheckServerKey createCheckServerKey() {
        final CheckServerKey checkServerKey = new CheckServerKey();
        if(mode == Mode.EXIST_SESSION_KEY){
            Preconditions.checkArgument(account.getServerPublicKey().isPresent());
        }
        checkServerKey.setCallBack(new AbstractInvoker<CheckServerKeyResponse>(){

            // Shared by error retries and timeout retries. Starting at 5, the post-decrement
            // allows five retries in total.
            public int attempts = 5;

            @Override
            public void onBackground(CheckServerKeyResponse response) {
                if(response.isError() && attempts-- > 0){
                    checkServerKey.execute(client);
                } else {
                    if(response.isSignatureValid(checkServerKey.getRandomValue())){
                        if (mode == Mode.NEW_SESSION_KEY){
                            createGetKeyRequest().execute(account.getConnections().getAuthClient());
                        } else {
                            Optional<String> pubKey = account.getServerPublicKey();
                            if(pubKey.isPresent()){
                                createAltLoginRequest(pubKey.get()).execute(client);
                            }
                        }
                    } else {
                        Log.d(TAG, clientName+  " AltLoginChain line 117 FAIL_SIGNATURE "
                                +  response);
                        ALtLoginListener.onFail(Reason.FAIL_SIGNATURE);
                    }
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                if (attempts-- > 0){
                    // On timeout the callback is registered again under the same request ID,
                    // without resending, so a late reply can still reach it.
                    RequestsExecutor.getInstance().addCallBack(request.getID(), request);
                } else {
                    ALtLoginListener.onFail(Reason.RESPONSE_TIMEOUT);
                }
            }
        });
        return checkServerKey;
    }

    /**
     * Each call reruns the first step. The GetKey and ALT login requests, with their counters, are
     * built anew on each run.
     */
    public void execute(){
        strategy.run();
    }

    /**
     * On success the key is stored before ALT login uses it. Connection errors retry with no
     * limit. Other failures retry 5 times, then stop without telling the listener. Retries always
     * go over the auth client. A timeout reports RESPONSE_TIMEOUT to the listener.
     */
    public  GetKeyUniqueRequest createGetKeyRequest() {
        final GetKeyUniqueRequest request = new GetKeyUniqueRequest();
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
            // Only non-connection failures use this counter. Connection errors retry without limit
            // after a 2 s pause.
            private int attempts = 5;

            @Override
            public void onBackground(GetKeyUniqueResponse response) {
                if (response.isSuccess()) {
                    String key = response.getKey();
                    // The key is stored on the account first, so createAltLoginRequest reads it
                    // from the account.
                    account.setServerPublicKey(key);
                    Log.d("KeyFinder", "AltLoginChain line 149 "
                            + clientName + " " + nodeAddress + " "
                            + account.getServerPublicKey().get());
                    createAltLoginRequest(key).execute(client);
                } else if(response.isConnectionError()){
                    delay();
                    request.execute(account.getConnections().getAuthClient());
                } else if(attempts-- > 0){
                    delay();
                    request.execute(account.getConnections().getAuthClient());
                }
            }

            // Blocks the callback's thread for 2000 ms before the retry. An interrupt only cuts
            // the pause short.
            private void delay() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {}
            }

            @Override
            public void onError(GetKeyUniqueResponse response) {
                Log.d(TAG, clientName+  " AltLoginChain line 172 "  +
                        response);
                ALtLoginListener.onFail(Reason.GETKEY_ERROR);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                ALtLoginListener.onFail(Reason.RESPONSE_TIMEOUT);
            }
        });
        return request;
    }

    /**
     * Prefers the stored encrypted node session ID. Otherwise it encrypts the session ID with the
     * stored public key, and uses pubKey only when no key is stored.
     */
    private  ALTLoginRequest createAltLoginRequest(String pubKey) {
        // The stored key is read once, when the request is built. A key stored later does not
        // change this request.
        Optional<String> sessionKey = account.getServerPublicKey();
        final ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(account.getLogin());
        // A stored encrypted node session ID is sent as it is, and no encryption takes place.
        if (account.getEncryptedNodeSessionID().isPresent()){
            request.setSession(account.getEncryptedNodeSessionID().get());
        } else {
            request.setSession(encryptor
                    .plainText(account.getSessionID())
                    .publicECKey(sessionKey.isPresent() ? sessionKey.get() : pubKey)
                    .mode(im.sum.crypto.adaptors.Mode.NON)
                    .encryptToJSON());
        }
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        Log.d(TAG, clientName+  " AltLoginChain " +
                "encr session: 197 line "
                + (account.getEncryptedNodeSessionID().isPresent()
                        ? account.getEncryptedNodeSessionID().get() : null));
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            // One budget of 3 is shared by connection-error retries and timeout retries. For
            // example, two timeouts and then one connection error use it up, and the next failure
            // reports to the listener.
            public int altLoginAttempts = 3;

            @Override
            public void onBackground(ALTLoginResponse altLogResponse) {
                // This only logs; the listener is told from onSuccess.
                if(altLogResponse.isSuccess()){
                    Log.d("sessionTest", "alt login chain 196:");
                }
            }

            @Override
            public void onSuccess(ALTLoginResponse responseMessage) {
                Log.d(TAG, clientName+  " AltLoginChain " +
                        "line 222, altLogin onSuccess()");
                ALtLoginListener.onSuccess(responseMessage);
                }

            @Override
            public void onError(ALTLoginResponse responseMessage) {
                Log.d(TAG, clientName+  " AltLoginChain " +
                        "line 218, altLogin onError: " + responseMessage);
                // Only connection errors are retried, on the same socket. Any other error, or a
                // spent budget, reports ALTLOGIN_ERROR.
                if (responseMessage.isConnectionError() && altLoginAttempts-- > 0) {
                    request.execute(client);
                }else {
                    ALtLoginListener.onFail(Reason.ALTLOGIN_ERROR);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage requestMessage) {
                Log.d(TAG, clientName+  " AltLoginChain " +
                        "line 229, altLogin onResponseTimeOut");
                if(altLoginAttempts-- > 0){
                    // The timed-out message itself is sent again over this chain's socket.
                    requestMessage.execute(client);
                } else {
                    ALtLoginListener.onFail(Reason.RESPONSE_TIMEOUT);
                }
            }
        });
        Log.d(TAG, clientName + " request: " + request);
        return request;
    }

    /**
     * Collects the chain's settings. needKeyThrowClient is a flag setter that takes no argument.
     * build hands everything to the constructor, which does the checks.
     */
    public static final class Builder {
        private Account account;
        private Mode mode;
        public boolean needKeyThrowClient;
        private ALtLoginListener ALtLoginListener;
        public BaseClient client;
        private String nodeAddress;
        private String clientName;
        private boolean needCheckServerKey;

        public ALTLoginChain build() {
            return new ALTLoginChain(this);
        }

        public Builder account(Account account) {
            this.account = account;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder needKeyThrowClient(){
            this.needKeyThrowClient = true;
            return this;
        }

        public Builder listener(ALtLoginListener listener){
            this.ALtLoginListener = listener;
            return this;
        }

        public Builder client(BaseClient client) {
            this.client = client;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder nodeUrl(String nodeAddress) {
            this.nodeAddress = nodeAddress;
            return this;
        }
    }
    /**
     * Receives the chain's single outcome: the ALT login response on success, or the Reason of the
     * step that gave up.
     */
    public interface ALtLoginListener{

        void onFail(Reason reason);

        void onSuccess(ALTLoginResponse response);
    }

    public enum Mode{
        NEW_SESSION_KEY,
        EXIST_SESSION_KEY;
    }

    /**
     * FAIL_SIGNATURE comes from the server-key check, GETKEY_ERROR from a key request error,
     * ALTLOGIN_ERROR from the ALT login, and RESPONSE_TIMEOUT from any step whose retries ran out
     * or that does not retry.
     */
    public enum Reason{
        FAIL_SIGNATURE,
        RESPONSE_TIMEOUT,
        ALTLOGIN_ERROR,
        GETKEY_ERROR;
    }
}
