/*
 * Fetches a node list from the balancer without an account: the constructor starts at the first
 * ADDRESS_LISTS entry and pins the server certificates, and a successful response saves the nodes
 * to LocalConfiguration and to the same preferences entry BalanceClient writes, without
 * readdressing or starting other clients. Success also sets permissiveClose, marking the
 * connection as closable on purpose. The listener overrides onDisconnect with an empty body, so
 * BaseClient's automatic reconnect and flag resets do not run for this client; moving to another
 * address happens only through changeNode, which the trust manager calls on a rejected chain.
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
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class BalanceScheduleClient extends BaseClient {

    public static final String TAG = BalanceScheduleClient.class.getSimpleName();
    /**
     * changeNode restarts from this list when its iterator has no more entries.
     */
    public static final List<String> ADDRESS_LISTS = ServerSetting.nodes(Arrays.asList("203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"));

    private int currentAttempts = 0;


    public BalanceScheduleClient() {
        nodeIterator = ADDRESS_LISTS.iterator();
        // Kept only if ADDRESS_LISTS is empty, in which case uri stays unset and connect() fails
        // its checkNotNull.
        serverAddress = "8080/Bal";
        if (nodeIterator.hasNext()) {
            setServerAddress(nodeIterator.next());
        }
        // Registers the pinned trust manager before the WebSocketClient below is created.
        setTrustManagerAndVerificateCertificatesChain();
        webSocketConnection = new WebSocketClient("BalanceScheduleClient", new BalanceClientListener(), extraHeaders, this);
    }

    // Pins the server certificate chain to the three certificates shipped in assets.
    private void setTrustManagerAndVerificateCertificatesChain() {
        // Each slot is filled from its asset in order; a failure on one asset skips the rest and
        // leaves those slots null, which then fail the comparison in checkServerTrusted.
        X509Certificate[] trustChain = new X509Certificate[3];
        Context context = SUMApplication.app();

        if (context != null) {
            AssetManager am = context.getAssets();
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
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


            WebSocketClient.setTrustManagers(new TrustManager[]{new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d("trustManager", "chain: " + chain.length);
                    // Logging only; a chain shorter than three throws here and is caught without
                    // affecting the check.
                    try {
                        Log.d("trustManager", "chain: " + chain[0].getSubjectDN() + chain[1].getSubjectDN() + chain[2].getSubjectDN());
                        Log.d("trustManager", "trust chain: " + trustChain[0].getSubjectDN() + trustChain[1].getSubjectDN() + trustChain[2].getSubjectDN());
                    } catch (Exception e) {
                        Log.d("trustManager", "ERROR: " + e);
                    }
                    boolean trusted = true;
                    // Example: if index 0 matches and index 1 differs, changeNode runs once and
                    // the loop exits before index 2 is examined; the handshake then fails with the
                    // CertificateException below.
                    for (int i = 0; i < chain.length; i++) {
                        if (i < trustChain.length && chain[i].equals(trustChain[i])) {
                            Log.d("trustManager", "good");
                        } else {
                            Log.d("trustManager", "bad");
                            trusted = false;
                            // changeNode runs once, at the first mismatching position, and the
                            // comparison stops there.
                            BalanceScheduleClient.this.changeNode();
                            break;
                        }
                    }
                    if (!trusted) {
                        throw new CertificateException("Server certificate chain does not match the pinned chain");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }});
        }
    }

    @Override
    synchronized public void connect() {
        // isConnectedSUM is set even when BaseClient.connect skipped opening the socket, for
        // example on a second call, so sends go straight to the socket and not through the resend
        // queue.
        super.connect();
        isConnectedSUM = true;
    }


    /**
     * Same rotation as BalanceClient.changeNode: disconnect, advance the iterator (the
     * application's iterator when null, a fresh ADDRESS_LISTS iterator when exhausted), then
     * reconnect to the new uri; ADDRESS_LISTS must be non-empty for the wrap.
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
        // Cleared before reconnecting, so canReconnect can report true again once this client has
        // connected.
        permissiveClose = false;
        webSocketConnection.reconnect();
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        // Uses the literal value instead of serverPort, so BaseClient's serverPort of "8080" never
        // reaches this client's uri.
        uri = Utils.toWssURI(serverAddress, "8080/Bal");
    }


    @SuppressWarnings("FieldCanBeLocal")
    class BalanceClientListener extends AbstractListener {

        private int attempts = 3;

        @Override
        public void onConnect() {
            super.onConnect();
            Log.d("BalanceDev", "onConnect: " + serverAddress);
        }

        /**
         * Empty override: when this socket closes, no flags are cleared and no reconnect is
         * attempted.
         */
        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception reason) {

        }

        @Override
        protected void handleResponse(String answer) {
            Log.d(TAG, "schedule: " + answer);
            BalanceResponse balanceResponse = new BalanceResponse(answer);
            if (balanceResponse.isSuccess()) {
                // Marks the connection as closable on purpose; BaseClient.canReconnect returns
                // false from here until changeNode or reconnectToAddress clears the flag.
                permissiveClose = true;

                List<String> nodes = balanceResponse.getNodeList();
                LocalConfiguration localConfiguration = SUMApplication.app().getLocalConfiguration();
                // checkNotNull throws NullPointerException for a response without a node list, so
                // neither the configuration nor the preferences entry is written.
                localConfiguration.setNodes(Preconditions.checkNotNull(nodes));
                Log.d("LastUpdate", "BalanceSheduleClient, save config");
                localConfiguration.save(SUMApplication.app());

                // Keeps the preferences JSON in the same shape and under the same keys as the one
                // BalanceClient writes.
                oldSaveNodesList(balanceResponse);
            }

        }

        /**
         * Builds a JSON object with the update time, formatted by Utils.SERVER_DATE_FORMATTER, and
         * the raw nodes value, and commits it synchronously as one string under the nodes-storage
         * key. Any exception is logged and dropped, leaving the previous entry in place.
         */
        private void oldSaveNodesList(BalanceResponse balanceResponse) {
            JSONObject nodesListStorageObj = new JSONObject();
            Date currentDate = new Date();
            try {
                nodesListStorageObj.put(SUMApplication.app().getString(R.string.last_update_nodes_list), Utils.SERVER_DATE_FORMATTER.format(currentDate));
                nodesListStorageObj.put(SUMApplication.app().getString(R.string.nodes_list), balanceResponse.getNodes());

                SharedPreferences sharedPref = SUMApplication.app().getSharedPreferences(SUMApplication.app().getString(R.string.preferences_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor prEditor = sharedPref.edit();
                prEditor.putString(SUMApplication.app().getString(R.string.nodes_storage), nodesListStorageObj.toString());
                prEditor.commit();
            } catch (Exception e) {
                Log.d("BalanceDev", "catch 289" + e.getMessage());
            }
        }
    }
}
