/*
 * Restores an account's connections for a login. A non-empty account is simply resumed; an empty
 * one takes the login and the session stored by AutoLogin and is connected through connectMain;
 * with no stored session, the reporter is told the account is empty. The reporter must be set
 * through setReporter before tryReanimate, because it is attached to the messages client before
 * any connect or resume.
 */
package im.sum.store;

import im.sum.chat.AutoLogin;
import im.sum.connections.AuthClient;
import im.sum.utils.Log;

public class AccountReanimation {

    public final static String TAG = AccountReanimation.class.getSimpleName();
    protected AuthClient.AsyncReporter reporter;

    public void setReporter(AuthClient.AsyncReporter reporter) {
        this.reporter = reporter;
    }

    public void tryReanimate(final String currentLogin, final Account account) {
        Log.d(TAG, "login: " + currentLogin + " session: null hardcoded epta");

        final AutoLogin autoLogin = AutoLogin.getInstance();
        // A null session means AutoLogin holds nothing for this login, which leads to the failure
        // branch below.
        final String session = autoLogin.getSession(currentLogin);
        Log.d(TAG, "login: " + currentLogin + " session: " + (session != null ? "present" : "null"));

        // A non-empty account already carries its identity, so it is resumed whatever the stored
        // session holds.
        if (!account.isEmpty()) {
            //resume
            account.connections.getMessagesClient().setReporter(reporter);
            account.connections.resume();
            Log.d(TAG, "resume account is not empty");
        }else
        if (session != null) {
            final boolean newAcc = account.isEmpty();

            // Login and session are set before connecting so the connection authenticates with
            // them.
            account.setLogin(currentLogin);
            account.setSessionID(session);

            account.connections.getMessagesClient().setReporter(reporter);
            if (newAcc) {
                //start
                account.connections.connectMain();
                Log.d(TAG, "connectMain");
            } else {
                //resume
                account.connections.resume();
                Log.d(TAG, "resume");
            }

        } else {
            Log.d(TAG, "session null for " + currentLogin);
            // The reporter is optional; without one the failure is only logged.
            if (reporter != null) {
                reporter.onAuthenticateFail(AuthClient.AsyncReporter.Reason.ACCOUNT_EMPTY);
            }
        }
    }
}
