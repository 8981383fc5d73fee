/*
 * Revives an account's messaging connection from a saved AutoLogin session and reports through the
 * inherited reporter. When a session exists, the account gets the application's current node. An
 * empty account is then filled with session and login and its MessagesClient connects; a populated
 * account only has its client reconfigured, and the application is resumed. Without a session the
 * reporter receives ACCOUNT_EMPTY and nothing connects.
 */
package im.sum.notifications;

import im.sum.chat.AutoLogin;
import im.sum.connections.AuthClient;
import im.sum.connections.MessagesClient;
import im.sum.connections.control.ALTLoginChain;
import im.sum.store.Account;
import im.sum.store.AccountReanimation;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class OnlyMessageReanimate extends AccountReanimation {
    public static final String TAG = OnlyMessageReanimate.class.getSimpleName();

    @Override
    public void tryReanimate(String login, Account account) {
        final AutoLogin autoLogin = AutoLogin.getInstance();
        final String session = autoLogin.getSession(login);
        Log.d(TAG, "login: " + login + " session present: " + (session != null));
        if (session != null) {
            account.setCurrentNode(SUMApplication.app().getNode());
            if (account.isEmpty()) {
                account.setSessionID(session);
                account.setLogin(login);
                // reanimate client
                final MessagesClient client = (MessagesClient) account.getConnections().getMessagesClient();
                // Reporter and key mode are set before connect, so the new connection reports here
                // and starts in NEW_SESSION_KEY mode.
                client.setReporter(reporter);
                client.setKeyMode(ALTLoginChain.Mode.NEW_SESSION_KEY);
                client.connect();

            } else {
                final MessagesClient client = (MessagesClient) account.getConnections().getMessagesClient();
                client.setReporter(reporter);
                client.setKeyMode(ALTLoginChain.Mode.NEW_SESSION_KEY);
                SUMApplication.app().resume();
            }
            Log.d("GcmIntentService", "client try connect: " + account.getCurrentNode());
        } else {
            Log.d("GcmIntentService", "auto login empty " + account.getCurrentNode());
            reporter.onAuthenticateFail(AuthClient.AsyncReporter.Reason.ACCOUNT_EMPTY);
        }
    }
}
