/*
 * Starts, stops and reconnects the push clients for stored accounts. init does its work once per
 * instance: it loads rows through PushDbHelper, deletes rows whose login AutoLogin no longer
 * holds, and hands the list to a new SumServiceBootConnections that connects each client. The
 * other methods act on that connections object and do nothing until init has created it.
 */
package im.sum.notifications.service.pushboot;

import im.sum.chat.AutoLogin;
import im.sum.notifications.service.pushboot.db.PushDbHelper;
import im.sum.store.SUMApplication;
import im.sum.store.SumPushAccount;

import java.util.List;

import javax.inject.Inject;

public class BootConnectionsHandler {

    @Inject
    PushDbHelper dbHelper;

    private SumServiceBootConnections bootConnections;
    private boolean isInitialized;

    public BootConnectionsHandler() {
        SUMApplication.app().di().inject(this);
    }

    public void init() {
        if (!isInitialized) {
            // The flag is set before loading, so a second call skips everything even if the first
            // one threw partway.
            isInitialized = true;
            List<SumPushAccount> pushAccounts = dbHelper.loadAccountsList();
            // The list passed on still holds the deleted rows; addPushConnections skips them
            // through its own AutoLogin check.
            dbHelper.deleteUnUsedAccounts(pushAccounts);
            bootConnections = new SumServiceBootConnections();
            bootConnections.addPushConnections(pushAccounts);
            bootConnections.connectAll();
        }
    }

    public void disconnectAccount(String login) {
        if (bootConnections != null) {
            if (bootConnections.isAccountConnected(login)) {
                bootConnections.disconnectPushAccount(login);
            }
        }
    }

    public void updateNode(String login, String node, String nodeKey) {
        // Builds a fresh record from the arguments and saves it only when AutoLogin holds the
        // login; running clients are not changed.
        SumPushAccount pushAccount = new SumPushAccount();
        pushAccount.setCurrentNode(node);
        pushAccount.setLogin(login);
        pushAccount.setNodeKey(nodeKey);
        if (AutoLogin.getInstance().isAccountSaved(login)) {
            pushAccount.saveAccount();
        }
    }

    public void disconnectAll() {
        if (bootConnections != null) {
            bootConnections.disconnectAll();
        }
    }

    /**
     * Reconnects the push clients that are able to reconnect
     */
    public void checkPushClientsReconnection() {
        if (bootConnections != null) {
            bootConnections.reconnect();
        }
    }
}
