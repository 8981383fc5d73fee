package im.sum.viewer.account;

import android.Manifest;
import android.app.Activity;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.account.manager.MultiLoginScreenActivity;

import standin.Server;

/** What the account tests share: the first login and the settings tab rows. */
final class Steps {

    private Steps() {
    }

    /** Starts the app and logs in on the login screen; returns the main screen. */
    static MainActivity logIn(String login, String password) {
        return logIn(login, password, false);
    }

    /** The same, with the login screen's "auto-login" box ticked first when asked. */
    static MainActivity logIn(String login, String password, boolean autoLogin) {
        allowPermissions();
        Activity screen = Start.launch();
        if (autoLogin) {
            Ui.click(screen, R.id.tv_autologin);
        }
        Ui.type(screen, R.id.auth_login, login);
        Ui.type(screen, R.id.auth_password, password);
        Ui.click(screen, R.id.btnSignIn);
        return Ui.next(MainActivity.class);
    }

    /** alice and bob.b, registered and each other's contacts, as the set-up of the server. */
    static Server friends() {
        Server server = Server.start();
        server.register("alice", "secret123");
        server.register("bob.b", "secret456");
        server.befriend("alice", "bob.b");
        return server;
    }

    /** Opens the settings tab and taps one of its rows. */
    static void settingsRow(MainActivity main, int row) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Ui.waitFor("settings tab", () -> main.findViewById(row) != null && main.findViewById(row).isShown());
        Ui.click(main, row);
    }

    /** Adds an account by login and password from the account manager; returns its main screen. */
    static MainActivity addByLogin(MainActivity main, String login, String password) {
        settingsRow(main, R.id.fragment_settings_ll_account_manager);
        AccountManagerActivity manager = Ui.next(AccountManagerActivity.class);
        Ui.click(manager, R.id.btn_loginandadd);
        MultiLoginScreenActivity add = Ui.next(MultiLoginScreenActivity.class);
        Ui.type(add, R.id.multi_et_login, login);
        Ui.click(add, R.id.multi_et_password);
        Ui.waitFor("login checked", () -> add.findViewById(R.id.iv_login_checker).isShown());
        Ui.type(add, R.id.multi_et_password, password);
        Ui.click(add, R.id.loginButton);
        return Ui.next(MainActivity.class);
    }

    /** The user has allowed what the login screen asks for (phone state, storage, contacts). */
    static void allowPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    static int accounts() {
        return SUMApplication.app().getAccountManager().getCurrentAccountsListSize();
    }

    static String current() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getLogin();
    }
}
