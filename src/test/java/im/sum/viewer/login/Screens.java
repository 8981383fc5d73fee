package im.sum.viewer.login;

import android.app.Activity;

import im.sum.Start;
import im.sum.Ui;
import im.sum.store.SUMApplication;

/** The login screen once the app is connected (its form requests are sent on the register socket). */
final class Screens {

    private Screens() {
    }

    static Activity launchConnected() {
        Activity login = Start.launch();
        Ui.waitFor("connection", () -> SUMApplication.app().getAccountManager().getCurrentAccount()
                .getConnections().getRegisterClient().isConnected());
        return login;
    }
}
