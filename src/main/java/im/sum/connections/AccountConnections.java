/*
 * Owns the network clients of one account and drives their connection lifecycle. Seven clients
 * live in an immutable map keyed by ConnectionType, and a push client is held separately, so loops
 * over the map never reach it and each method handles it on its own. The auth client connects
 * first, and the other clients are connected or moved to a new node from its success callback.
 * changeAddress closes everything, picks the next node, points every client at it, and then lets
 * the auth callback reconnect the rest. The addressChanging flag is shared between these steps.
 */
package im.sum.connections;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SharedPrefsManager;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class AccountConnections {

    public static final String TAG = AccountConnections.class.getSimpleName();

    /**
     * This field is filled by the dependency-injection call in the constructor. It is
     * package-private so that the generated members injector can assign it.
     */
    @Inject
    BootConnectionsHandler bootConnectionsHandler;

    /**
     * Account.
     */
    private final Account account;

    /**
     * Checked at the start of changeAddress, which runs only while this flag is false. It is also
     * exposed through a getter and setter to other code.
     */
    private boolean addressChanging;

    /**
     * All incomplete and ready connections.
     */
    private Map<ConnectionType, BaseClient> connections;
    /**
     * The push client is not in the connections map. getAllConnections, forAllClient and close
     * therefore do not include it.
     */
    private SumPushClient pushClient;

    /**
     * Callback applied to each client by forAllClient and forAllClientExceptAuth.
     */
    public interface ClientTask {

        void apply(BaseClient client);
    }

    /**
     * This getter has no try/catch, unlike the ones below; the cast works because the SIP entry is
     * always a SipClient.
     */
    public SipClient getSipClient() {
        return (SipClient) connections.get(ConnectionType.SIP);
    }

    public boolean isAddressChanging() {
        return addressChanging;
    }

    public void setAddressChanging(boolean addressChanging) {
        this.addressChanging = addressChanging;
    }

    /**
     * Returns true when the account's session-key map holds no key for the current node, either
     * because the entry is absent or because its value is null.
     */
    public boolean isNeedNewSessionKey() {
        return account.getSessionKeyMap().get(account.getCurrentNode()) == null;
    }

    /**
     * Connection types.
     */
    public enum ConnectionType {
        /**
         * Only AUTH, CONTACTS, MESSAGES, REGISTER, LOG, BALANCE and SIP get a map entry. Looking
         * up FILE, CALLS, BALANCE_SCHEDULE or PUSH in the map yields null.
         */
        AUTH, CONTACTS, MESSAGES, FILE, CALLS, REGISTER, LOG, BALANCE, SIP, BALANCE_SCHEDULE, PUSH
    }

    /**
     * Create connections collection.
     *
     * @param account target account.
     */
    public AccountConnections(final Account account) {
        // Injection runs first, so bootConnectionsHandler is set before any method such as
        // resumeInternet uses it.
        SUMApplication.app().di().inject(this);

        this.account = account;
        // An ImmutableMap keeps insertion order, so iteration always runs AUTH, CONTACTS,
        // MESSAGES, REGISTER, LOG, BALANCE, SIP. The map cannot be modified after it is built.
        connections = new ImmutableMap.Builder<ConnectionType, BaseClient>()
                .put(ConnectionType.AUTH, new AuthClient(account))
                .put(ConnectionType.CONTACTS, new ContactsClient(account))
                .put(ConnectionType.MESSAGES, new MessagesClient(account))
                .put(ConnectionType.REGISTER, new RegisterClient(account))
                .put(ConnectionType.LOG, new LogClient(account))
                .put(ConnectionType.BALANCE, new BalanceClient(account))
                .put(ConnectionType.SIP, new SipClient(account))
                .build();
        pushClient = new SumPushClient(account);

    }

    /**
     * Brings back only the auth, messages, contacts and SIP clients. Each one that is not truly
     * connected has permissiveClose cleared before reconnect; that flag is what resumeInternet
     * later checks for the auth client.
     */
    public void resume() {
        Log.d(TAG, "resume");
        if(!getAuthClient().isRealConnected()) {
            getAuthClient().permissiveClose = false;
            getAuthClient().reconnect();
        }
        if(!getMessagesClient().isRealConnected()) {
            getMessagesClient().permissiveClose = false;
            getMessagesClient().reconnect();
        }
        if(!getContactsClient().isRealConnected()) {
            getContactsClient().permissiveClose = false;
            getContactsClient().reconnect();
        }
        if(!getSipClient().isRealConnected()) {
            getSipClient().permissiveClose = false;
            getSipClient().reconnect();
        }
    }

    /**
     * Precondition: connectionType must be one of the seven types that have a map entry, because
     * the result of get is dereferenced without a check.
     */
    public void resume(ConnectionType connectionType) {
        if(!connections.get(connectionType).isRealConnected()) {
            connections.get(connectionType).permissiveClose = false;
            connections.get(connectionType).reconnect();
        }
    }

    /**
     * When the app was not disconnected by its timer, auth reconnects unless permissiveClose is
     * set, and the other four clients reconnect only if canReconnect allows it. The push client is
     * checked whatever the timer state, and the boot handler then checks push reconnection.
     */
    public void resumeInternet() {
        Log.d(TAG, "resumeInternet isDisconnectedByTimer " + SUMApplication.app().isDisconnectedByTimer());
        if(!SUMApplication.app().isDisconnectedByTimer()) {
            Log.d(TAG, "!getAuthClient().permissiveClose: " + !getAuthClient().permissiveClose);
            if (!getAuthClient().permissiveClose) {
                Log.d(TAG, "resumeBase AuthClient");
                getAuthClient().reconnect();
            }
            if(getMessagesClient().canReconnect()) {
                Log.d(TAG, "resumeBase MessagesClient");
                getMessagesClient().reconnect();
            }
            if(getContactsClient().canReconnect()) {
                Log.d(TAG, "resumeBase ContactsClient");
                getContactsClient().reconnect();
            }
            if(getSipClient().canReconnect()) {
                Log.d(TAG, "resumeBase SipClient");
                getSipClient().reconnect();
            }
            if(getRegisterClient().canReconnect()) {
                Log.d(TAG, "resumeBase RegClient");
                getRegisterClient().reconnect();
            }
        }
        if(getPushClient().canReconnect()) {
            Log.d(TAG, "resumeBase PushClient");
            getPushClient().reconnect();
        }
        bootConnectionsHandler.checkPushClientsReconnection();
    }

    /**
     * The try/catch only shields the map lookup; an absent key returns null rather than throwing.
     */
    public BaseClient getBalanceClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.BALANCE);
        } catch (Exception ignored) {
        }
        return client;
    }

    /**
     * No BALANCE_SCHEDULE entry is put into the map, so this returns null.
     */
    public BaseClient getBalanceScheduleClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.BALANCE_SCHEDULE);
        } catch (Exception ignored) {
        }
        return client;
    }

    public SumPushClient getPushClient() {
        SumPushClient client = null;
        try {
            client = pushClient;
        } catch (Exception ignored) {
        }
        return client;
    }

    public BaseClient getLogClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.LOG);
        } catch (Exception ignored) {
        }
        return client;
    }

    /**
     * The cast is to AuthClient, because callers need setReporter and reconnectToAddress.
     */
    public AuthClient getAuthClient() {
        AuthClient client = null;
        try {
            client = (AuthClient) connections.get(ConnectionType.AUTH);
        } catch (Exception ignored) {
        }
        return client;
    }

    public BaseClient getContactsClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.CONTACTS);
        } catch (Exception ignored) {
        }
        return client;
    }

    public BaseClient getMessagesClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.MESSAGES);
        } catch (Exception ignored) {
        }
        return client;
    }

    public BaseClient getRegisterClient() {
        BaseClient client = null;
        try {
            client = connections.get(ConnectionType.REGISTER);
        } catch (Exception ignored) {
        }
        return client;
    }

    /**
     * @return collection with all connections.
     */
    public List<BaseClient> getAllConnections() {
        // Returns a fresh list, so callers can change it without touching the immutable map; the
        // push client is not included.
        return new ArrayList<>(connections.values());
    }

    /**
     * Apply single task for all connections.
     *
     * @param clientTask task to apply.
     */
    public void forAllClient(ClientTask clientTask) {
        // A null task fails with NullPointerException before any client is visited.
        Preconditions.checkNotNull(clientTask);
        for (final BaseClient client : connections.values()) {
            clientTask.apply(client);
        }
    }

    /**
     * Apply single task for all connections except auth.
     *
     * @param clientTask task to apply.
     */
    public void forAllClientExceptAuth(ClientTask clientTask) {
        Preconditions.checkNotNull(clientTask);
        for (final BaseClient client : connections.values()) {
            // The auth client is skipped by type, not by map key.
            if (!(client instanceof AuthClient)) {
                clientTask.apply(client);
            }
        }
    }

    /**
     * Set server address for all clients except auth.
     *
     * @param serverAddress server address.
     */
    public void forAllClientSetAddress(String serverAddress) {
        // The push client is updated first, because the loop below only covers map clients.
        getPushClient().setServerAddress(serverAddress);
        for (final BaseClient client : connections.values()) {
            if (!(client instanceof AuthClient)) {
                client.setServerAddress(serverAddress);
            }
        }
    }

    /**
     * Close all connections.
     */
    public void close() {
        // Only the map clients are closed here; the push client stays open.
        for (BaseClient connection : connections.values()) {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Establishing first connection.
     */
    public void connectMain() {
        // The node reported by the application is stored back as its server address and set on
        // every client, auth included, before any connection starts.
        final String serverAddress = SUMApplication.app().getNode();
        SUMApplication.app().setServerAddress(serverAddress);

        List<BaseClient> allConnections = getAllConnections();
        getPushClient().setServerAddress(serverAddress);
        for (final BaseClient connection : allConnections) {
            connection.setServerAddress(serverAddress);
        }

        Log.d(TAG, "connect main: " + serverAddress);

        final AuthClient authClient = getAuthClient();
        // The reporter is installed before connect, so the callback is in place when the
        // authentication result arrives.
        authClient.setReporter(new AuthClient.AsyncReporter() {
                                   @Override
                                   public void onAuthenticateSuccess() {
                                       Log.d(TAG, "Auth client (in AccountConnections.class 271) onAuthenticateSuccess : " + serverAddress);
                                       // resume other clients
                                       pushClient.connect();
                                       // Contacts, messages and SIP are started only after auth
                                       // succeeds; register, log and balance are not started on
                                       // this path.
                                       getContactsClient().connect();
                                       getMessagesClient().connect();
                                       getSipClient().connect();
                                       getPushClient().connect();
                                   }

                                   @Override
                                   public void onAuthenticateFail(Reason reason) {
                                       Log.d(TAG, "Auth client (in AccountConnections.class 280) onAuthenticateFail : " + serverAddress + " " + reason);
                                   }
                               }
        );
        authClient.connect();
    }

    /**
     * Unlike connectMain, this starts auth, register and log together, without waiting for auth to
     * succeed.
     */
    public void connectBaseConnections(){
        Log.d(TAG, "connectBaseConnections()");
        final String serverAddress = SUMApplication.app().getNode();
        SUMApplication.app().setServerAddress(serverAddress);

        List<BaseClient> allConnections = getAllConnections();
        getPushClient().setServerAddress(serverAddress);
        for (final BaseClient connection : allConnections) {
            connection.setServerAddress(serverAddress);
        }
        getAuthClient().connect();
        getRegisterClient().connect();
        getLogClient().connect();
    }

    /**
     * The account parameter is used only in the fallback branch, where its own connections supply
     * the balance client.
     */
    public void connect(Account account){
        Log.d(TAG, "connect(account) 332");
        if (SUMApplication.app().isNodeListNotEmpty()){
            connectBaseConnections();
        } else {
            // When no nodes are loaded and none can be restored from shared preferences, only the
            // balance client is connected.
            boolean flag = new SharedPrefsManager().setNodesFromSharedPrefs();
            if (flag) {
                connectBaseConnections();
            } else {
                account.getConnections().getBalanceClient().connect();
            }
        }
    }

    /**
     * Start change node for all connection.
     * All previous connection closed.
     */
    public synchronized void changeAddress(Account account) {
        // Synchronized, so concurrent callers run one at a time. The addressChanging check lets a
        // call proceed only when no other change is marked as in progress.
        Log.d(BaseClient.class.getSimpleName(),"changeAddress " + addressChanging);
        if (!addressChanging) {
            // All map clients are closed before the node changes, so none keeps talking to the old
            // address.
            close();
            Log.d(BaseClient.class.getSimpleName(),"changeAddress " + account.getLogin());

            addressChanging = true;
            // changeNode supplies the next server address. forAllClientSetAddress applies it to
            // every client except auth, which gets it through reconnectToAddress below.
            final String serverAddress = SUMApplication.app().changeNode();
            forAllClientSetAddress(serverAddress);
            addressChanging = false;

            final AuthClient authClient = getAuthClient();
            Log.d(BaseClient.class.getSimpleName(),"Auth client (in AccountConnections.class 331) changeAddress " + serverAddress);
            authClient.setReporter(new AuthClient.AsyncReporter() {
                                       @Override
                                       public void onAuthenticateSuccess() {
                                           Log.d(BaseClient.class.getSimpleName(),"Auth client (in AccountConnections.class+336) onAuthenticateSuccess " + serverAddress);
                                           addressChanging = false;
                                           // Once auth succeeds on the new node, each non-auth
                                           // client for which canReconnectChangeNode allows it
                                           // reconnects to the same address, and the push client
                                           // is handled the same way.
                                           forAllClientExceptAuth(new ClientTask() {
                                               @Override
                                               public void apply(BaseClient client) {
                                                   if (client.canReconnectChangeNode()) {
                                                       client.reconnectToAddress(serverAddress);
                                                   }
                                               }
                                           });

                                           if (getPushClient().canReconnectChangeNode()) {
                                               getPushClient().reconnectToAddress(serverAddress);
                                           }

                                           addressChanging = false;
                                       }

                                       @Override
                                       public void onAuthenticateFail(Reason reason) {
                                           Log.d(BaseClient.class.getSimpleName(),"Auth client (in AccountConnections.class 354) onAuthenticateFail " + reason + " " + serverAddress);
                                           // On failure, every non-auth client and the push client
                                           // are closed, leaving only the auth client's own state.
                                           forAllClientExceptAuth(new ClientTask() {
                                               @Override
                                               public void apply(BaseClient client) {
                                                   client.close();
                                               }
                                           });
                                           getPushClient().close();
                                           // For ALTLOGIN_ERROR, the log records the current node
                                           // and whether a session key exists for it.
                                           if (reason == Reason.ALTLOGIN_ERROR) {
                                               Log.d("ServerPublicKeyCheck", "2" +
                                                       " node:" + account.getCurrentNode() +
                                                       " key present:" + (account.getSessionKeyMap().get(account.getCurrentNode()) != null));
                                           }

                                           addressChanging = false;
                                       }
                                   }
            );
            // Starts the auth connection on the new node; the reporter above does the rest when
            // the result arrives.
            authClient.reconnectToAddress(serverAddress);
        }
    }
}
