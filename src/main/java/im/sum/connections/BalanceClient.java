/*
 * Connects to a balancer endpoint over a secure websocket and, on a successful BalanceResponse,
 * stores the returned node list in LocalConfiguration and shared preferences, then points the
 * account's connections at the node SUMApplication picks. The constructor sets the first address
 * and its uri, registers a certificate-pinning trust manager, and only then builds the
 * WebSocketClient, so connect() works only after construction. A rejected certificate chain, or
 * any caller of changeNode, moves the client to the next address, wrapping back to the start of
 * ADDRESS_LISTS when the iterator runs out. The auth, register and log clients are started from
 * the first successful response only.
 */
package im.sum.connections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;

import im.sum.R;
import im.sum.chat.Utils;
import im.sum.configuration.LocalConfiguration;
import im.sum.configuration.ServerSetting;
import im.sum.data_types.api.requests.BalanceResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class BalanceClient extends BaseClient {

    /**
     * Balancer addresses this client rotates through; changeNode starts a fresh iterator over this
     * list once the current iterator has no more entries.
     */
    static List<String> ADDRESS_LISTS = ServerSetting.nodes(Arrays.asList("203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"));
    /**
     * Hides BaseClient.serverPort ("8080"); setServerAddress in this class reads this subclass
     * field, so the balance uri is built with this value and not the base one.
     */
    protected String serverPort = "8080/Bal";

    private boolean isConnectionsUpped = false;
    private int currentAttempts = 0;

    public BalanceClient(Account account) {
        this.account = account;
        // This value survives only if ADDRESS_LISTS is empty; then uri is never built and
        // BaseClient.connect fails its checkNotNull.
        serverAddress = "8080/Bal";
        nodeIterator = ADDRESS_LISTS.iterator();
        if (nodeIterator.hasNext()) {
            setServerAddress(nodeIterator.next());
        }
        // Registered before webSocketConnection is created and before any connect() call.
        setTrustManagerAndVerificateCertificatesChain();
        // Passing this hands the client itself to WebSocketClient in the slot BaseClient fills as
        // a PongHandler.
        webSocketConnection = new WebSocketClient("BalanceClient", new BalanceClientListener(), extraHeaders, this);
    }

    // Pins the server certificate chain to the three certificates shipped in assets.
    private void setTrustManagerAndVerificateCertificatesChain() {
        // A slot stays null when its certificate fails to load, because the catch blocks only
        // print the stack trace; a null slot then fails the equals test in checkServerTrusted for
        // that position.
        X509Certificate[] trustChain = new X509Certificate[3];
        Context context = SUMApplication.app();

        // When the application instance is null, this method registers no trust manager at all.
        if (context != null) {
            AssetManager am = context.getAssets();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Assets are parsed and closed in order, and one exception skips the rest: for
                // example a missing second asset leaves slots 1 and 2 null.
                InputStream caInput = am.open("cert1");
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                trustChain[0] = ca;
                caInput.close();
                CertificateFactory cf2 = CertificateFactory.getInstance("X.509");
                InputStream caInput2 = am.open("cert2");
                X509Certificate ca2 = (X509Certificate) cf2.generateCertificate(caInput2);
                trustChain[1] = ca2;
                caInput2.close();

                CertificateFactory cf3 = CertificateFactory.getInstance("X.509");
                InputStream caInput3 = am.open("cert3");
                X509Certificate ca3 = (X509Certificate) cf3.generateCertificate(caInput3);
                trustChain[2] = ca3;
                caInput3.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Called on the class, not on webSocketConnection; the anonymous manager captures
            // trustChain, so the certificates loaded above are the ones compared at every later
            // handshake.
            WebSocketClient.setTrustManagers(new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d("trustManager", "chain: " + chain.length);
                    // Diagnostic logging only: a chain shorter than three throws inside the try
                    // and is caught, so the comparison below still runs.
                    try {
                        Log.d("trustManager", "chain: " + chain[0].getSubjectDN() + chain[1].getSubjectDN() + chain[2].getSubjectDN());
                        Log.d("trustManager", "trust chain: " + trustChain[0].getSubjectDN() + trustChain[1].getSubjectDN() + trustChain[2].getSubjectDN());
                    } catch (Exception e) {
                        Log.d("trustManager", "ERROR: " + e);
                    }
                    boolean trusted = true;
                    // Position-by-position equality with the pinned certificates; example: a
                    // four-certificate chain whose first three match is still rejected, because at
                    // index 3 the bound check i < trustChain.length fails.
                    for (int i = 0; i < chain.length; i++) {
                        if (i < trustChain.length && chain[i].equals(trustChain[i])) {
                            Log.d("trustManager", "good");
                        } else {
                            Log.d("trustManager", "bad");
                            trusted = false;
                        }
                    }
                    if (!trusted) {
                        // changeNode runs once per rejected chain, before the exception is thrown.
                        BalanceClient.this.changeNode();
                        throw new CertificateException("Server certificate chain does not match the pinned chain");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // No issuers are advertised; acceptance is decided only in checkServerTrusted.
                    return new X509Certificate[0];
                }
            }});
        }
    }




    @Override
    synchronized public void connect() {
        // BaseClient.connect opens the socket only on the first call; isConnectedSUM is set
        // afterwards either way, so BaseClient.send writes straight to the socket instead of
        // starting the resend queue.
        super.connect();
        Log.d("ERROR", getClass() + "\n" + webSocketConnection + " " + serverAddress + "\nCurrenAccount " + SUMApplication.app().getAccountManager().getCurrentAccount());
        Log.d("authError", "onConnect balance client, permissiveClose: " + permissiveClose);
        isConnectedSUM = true;
    }

    /**
     * Disconnects, advances to the next balancer address and reconnects the same WebSocketClient
     * to the new uri. A null iterator is replaced by the application's node iterator; an exhausted
     * one is replaced by a fresh ADDRESS_LISTS iterator, so after the last entry the next call
     * returns to the first. ADDRESS_LISTS must be non-empty, since next() is called there without
     * a hasNext check.
     */
    public void changeNode(){
        disconnect();
        if (nodeIterator == null){
            nodeIterator = SUMApplication.app().getNodeIterator();
        }
        if (nodeIterator.hasNext()) {
            setServerAddress(nodeIterator.next());
        } else {
            nodeIterator = ADDRESS_LISTS.iterator();
            setServerAddress(nodeIterator.next());
        }
        Log.d("BalanceDev", "changeNode: " + serverAddress);
        // Cleared so that BaseClient.onDisconnect, which this listener does not override, treats
        // later drops as unplanned and reconnects when the internet is available.
        permissiveClose = false;
        webSocketConnection.reconnect();
    }

    @Override
    public void setServerAddress(String serverAddress) {
        // Keeps serverAddress and uri in step; BaseClient.reconnectToAddress and changeNode read
        // uri right after calling this.
        this.serverAddress = serverAddress;
        uri = Utils.toWssURI(serverAddress, serverPort);
    }

    @SuppressWarnings("FieldCanBeLocal")
    class BalanceClientListener extends AbstractListener {

        private int attempts = 3;

        @Override
        public void onConnect() {
            super.onConnect();
            Log.d("BalanceDev", "onConnect: " + serverAddress);
        }

        @Override
        protected void handleResponse(String answer) {
            Log.d("fromBalanceServer", answer);
            // Only a successful response changes anything; any other answer is logged and dropped.
            BalanceResponse balanceResponse = new BalanceResponse(answer);
            if (balanceResponse.isSuccess()) {
                Context context = SUMApplication.app().getApplicationContext();

                JSONObject nodesListStorageObj = new JSONObject();
                SimpleDateFormat dateFormatWrite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date currentDate = new Date();

                List<String> nodes = balanceResponse.getNodeList();
                SUMApplication app = SUMApplication.app();
                LocalConfiguration localConfiguration = app.getLocalConfiguration();
                // checkNotNull throws NullPointerException when the response has no node list,
                // which ends handling before preferences or connections are touched.
                localConfiguration.setNodes(Preconditions.checkNotNull(nodes));
                Log.d("LastUpdate", "BalanceClient, save config");
                localConfiguration.save(app);

                try {
                    // Preferences copy of the nodes: one JSON string holding a write timestamp and
                    // the raw nodes value, committed synchronously; any failure is logged and
                    // skipped so the readdressing below still runs.
                    nodesListStorageObj.put(context.getString(R.string.last_update_nodes_list), dateFormatWrite.format(currentDate));
                    nodesListStorageObj.put(context.getString(R.string.nodes_list), balanceResponse.getNodes());

                    SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor prEditor = sharedPref.edit();
                    prEditor.putString(context.getString(R.string.nodes_storage), nodesListStorageObj.toString());
                    prEditor.commit();
                } catch (Exception e) {
                    Log.d("BalanceDev", "catch 289" + e.getMessage());
                }

                List<String> nodesList = balanceResponse.getNodeList();
                Log.d("BalanceDev", "nodes list: " + nodesList);
                Log.d("BalanceDev", "prior map: " + balanceResponse.getPriorityNodes());
                if (nodesList != null){
                    Log.d("BalanceDev", "app: " + SUMApplication.app());
                    SUMApplication.app().setNodesList(nodesList);
                    // SUMApplication picks a single node from the list just set, and that one
                    // address is given to the push client and to every connection returned by
                    // getAllConnections.
                    String serverAdress = SUMApplication.app().getNode();
                    SUMApplication.app().setServerAddress(serverAdress);
                    Log.d("BalanceDev", "serverAdress: " + serverAdress);

                    List<BaseClient> clients = account.getConnections().getAllConnections();
                    account.getConnections().getPushClient().setServerAddress(serverAdress);
                    for (BaseClient client : clients){
                        client.setServerAddress(serverAdress);
                    }
                    // isConnectionsUpped makes the auth, register and log clients start only after
                    // the first successful response; later responses only readdress the clients.
                    if (!isConnectionsUpped) {
                        Log.d("AccountConnections", "balance 263");
                        account.getConnections().getAuthClient().connect();
                        account.getConnections().getRegisterClient().connect();
                        account.getConnections().getLogClient().connect();
                        isConnectionsUpped = true;
                    }
                }
            }

        }
    }

}
