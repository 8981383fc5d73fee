package im.sum.viewer.login;

import android.app.Activity;
import android.view.View;

import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.R;
import im.sum.store.SUMApplication;

import standin.Server;

/** The login screen once the app is connected (its form requests are sent on the register socket). */
public final class Screens {

    private Screens() {
    }

    static Activity launchConnected() {
        Activity login = Start.launch();
        Ui.waitFor("connection", () -> SUMApplication.app().getAccountManager().getCurrentAccount()
                .getConnections().getRegisterClient().isConnected());
        return login;
    }

    /** Fills a sign-up form: leaving the login field asks the server whether the login is free. */
    public static void fillSignForm(Activity sign, String login, String password) {
        Ui.type(sign, R.id.et_login, login);
        Ui.type(sign, R.id.et_password, "");
        Ui.waitFor("free login", () -> sign.findViewById(R.id.iv_login_informer).getVisibility() == View.VISIBLE
                && sign.findViewById(R.id.progress_login).getVisibility() != View.VISIBLE);
        Ui.type(sign, R.id.et_password, password);
        Ui.type(sign, R.id.et_pass_retype, password);
    }

    /** Asks for a login SMS code for a registered phone; returns the code the server sent. */
    static String smsCodeSent(Activity login, String phone) {
        String registrationCode = Server.start().lastSmsCode(phone);
        Ui.click(login, R.id.btnPhoneAuth);
        Ui.waitFor("phone form", () -> login.findViewById(R.id.etTelephone) != null);
        Ui.type(login, R.id.etTelephone, phone);
        Ui.click(login, R.id.btnSignIn);
        Ui.waitFor("SMS code", () -> !registrationCode.equals(Server.start().lastSmsCode(phone)));
        return Server.start().lastSmsCode(phone);
    }
}
