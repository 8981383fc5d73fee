/*
 * Logs in by phone number: the form asks the server for an SMS code. Entering that code reaches
 * the main screen, while a changed code shows the incorrect-code message.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class PhoneLoginTest {

    @Test
    public void logInWithPhoneAndSmsCode() {
        String phone = "+15550002222";
        Server.start().register(phone, "secret123");
        Activity login = Screens.launchConnected();
        // The code is the one the server last sent to this phone, read only once it differs from
        // the code sent at registration.
        String code = Screens.smsCodeSent(login, phone);
        Ui.type(login, R.id.etSmsPin, code);
        Ui.click(login, R.id.btnSignIn);
        assertNotNull(Ui.next(MainActivity.class));
    }

    @Test
    public void wrongSmsCodeStaysOnForm() {
        String phone = "+15550004444";
        Server.start().register(phone, "secret123");
        Activity login = Screens.launchConnected();
        String code = Screens.smsCodeSent(login, phone);
        // Only the first character changes, to 2 if it was 1 and to 1 otherwise, so the code is
        // always wrong; 1234 becomes 2234, 5678 becomes 1678.
        Ui.type(login, R.id.etSmsPin, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        Ui.click(login, R.id.btnSignIn);
        TextView informer = (TextView) login.findViewById(R.id.tv_informer);
        String wrong = login.getString(R.string.login_error_incorrect_sms_password);
        Ui.waitFor("wrong code", () -> wrong.equals(informer.getText().toString()));
    }
}
