/*
 * Keeps one SumPushClient per account login in clientsMap and drives the clients as a group.
 * addPushConnections builds a client for each account still saved in AutoLogin, pointing it at the
 * stored node with the saved session. connectAll, disconnectAll and reconnect then walk the map,
 * while disconnectPushAccount removes a single login.
 */
package im.sum.notifications.service.pushboot;

import im.sum.chat.AutoLogin;
import im.sum.connections.SumPushClient;
import im.sum.store.Account;
import im.sum.store.SumPushAccount;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SumServiceBootConnections {

    private static final String TAG = SumServiceBootConnections.class.getSimpleName();
    /**
     * Counts the clients queued by the latest addPushConnections call and is reset to zero at the
     * start of each call.
     */
    private int waitingConnect;
    private Map<String, SumPushClient> clientsMap = new HashMap<>();

    public void addPushConnections(List<SumPushAccount> pushAccounts) {
        waitingConnect = 0;
        for (int i = 0; i < pushAccounts.size(); i++) {
            SumPushAccount account = pushAccounts.get(i);
            Log.d(TAG, "added to connect queue " + account.toString());
            // Accounts not saved in AutoLogin get no client; for example, three rows with two
            // saved logins give two map entries and waitingConnect 2.
            if (AutoLogin.getInstance().isAccountSaved(account.getLogin())) {
                waitingConnect++;
                String sessionID = AutoLogin.getInstance().getSession(account.getLogin());
                account.setSession(sessionID);
                SumPushClient pushClient = new SumPushClient(new Account(account));
                pushClient.setServerAddress(account.getCurrentNode());
                // A repeated login replaces the earlier client in the map without disconnecting
                // it.
                clientsMap.put(account.getLogin(), pushClient);
                Log.d(TAG, "connecting :" + account.getLogin());
            }
        }
    }

    public void disconnectPushAccount(String account) {
        clientsMap.get(account).disconnect();
        clientsMap.remove(account);
    }

    public synchronized void connectAll() {
        Iterator<SumPushClient> iter = clientsMap.values().iterator();

        while (iter.hasNext()) {
            SumPushClient pushClient = iter.next();
            pushClient.connect();
        }
    }

    public boolean isAccountConnected(String accountLogin) {
        // True only when a client exists for the login and reports itself connected.
        return clientsMap.get(accountLogin) != null && clientsMap.get(accountLogin).isConnected();
    }

    public synchronized void disconnectAll() {
        // Clients stay in the map after disconnecting, so reconnect and connectAll can still reach
        // them.
        for (SumPushClient client : clientsMap.values()) {
            client.disconnect();
        }
    }

    public void reconnect() {
        for (SumPushClient client : clientsMap.values()) {
            // Clients that report they cannot reconnect are left as they are.
            if (client.canReconnect()) {
                client.reconnect();
            }
        }
    }
}
