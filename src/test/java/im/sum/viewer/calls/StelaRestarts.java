package im.sum.viewer.calls;

import im.sum.Ui;
import im.sum.connections.AccountConnections;
import im.sum.store.SUMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Stela's phone in StaleCallTest. First run: she calls Steve, and the app dies once it rings
 * there. Second run: the app starts again, without the call, and stays online.
 */
@RunWith(Peer.Runner.class)
public class StelaRestarts {

    @Test
    public void callsThenRestarts() throws Exception {
        if (!Peer.marked("stela-called")) {
            Peer.call("stela", "steve");
            Peer.mark("stela-called");
            Peer.await("steve-rings");
            return;
        }
        Peer.logIn("stela");
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        Ui.waitFor("messages socket", () -> connections.getMessagesClient().isConnectedSUM);
        Peer.mark("stela-back");
        Peer.await("steve-closed");
    }
}
