package im.sum.viewer.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.SUMService;
import im.sum.connections.AccountConnections;
import im.sum.store.SUMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Server;

@RunWith(AppRunner.class)
public class ReconnectTest {

    @Test
    public void reconnectsWhenTheNetworkComesBack() throws Exception {
        Server.start().register("alice", "secret123");
        Steps.logIn("alice", "secret123");
        // The service the login screen starts, as Android runs it.
        Robolectric.buildService(SUMService.class).create();
        assertNotNull(SUMService.getSumService());
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        Ui.waitFor("connected", () -> connections.getMessagesClient().isConnectedSUM && connections.getAuthClient().isConnectedSUM);

        // The network goes and the server loses the sockets: nothing reconnects while offline,
        // not even on a connectivity broadcast.
        network(false);
        Server.start().drop("alice");
        Ui.waitFor("dropped", () -> !connections.getMessagesClient().isRealConnected() && !connections.getAuthClient().isRealConnected());
        Thread.sleep(1000);
        Ui.idle();
        assertFalse(connections.getMessagesClient().isRealConnected());

        // The network comes back: the connectivity broadcast reconnects and logs in again.
        network(true);
        Ui.waitFor("reconnected", () -> connections.getMessagesClient().isConnectedSUM && connections.getAuthClient().isConnectedSUM);

        // The disconnect timer closes the sockets; after it, a network change brings back only the push socket.
        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.BROADCAST_ACTION_DISCONNECT_ALL_BY_TIMER"));
        Ui.waitFor("closed by the timer", () -> !connections.getMessagesClient().isRealConnected());
        network(true);
        Thread.sleep(1000);
        Ui.idle();
        assertFalse(connections.getMessagesClient().isRealConnected());
        assertTrue(connections.getPushClient().isConnectedSUM);
    }

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) SUMApplication.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
        SUMApplication.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Ui.idle();
    }
}
