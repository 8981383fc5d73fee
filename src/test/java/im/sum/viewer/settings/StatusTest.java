/*
 * Sets the connection status and a status message from the settings tab and checks that the server
 * keeps both. After signing in through the login screen, the test picks the first status row and
 * saves a status message from the profile screen. It then sends its own GetStatus and
 * GetStatusMessage requests on the account's auth client and compares the replies.
 */
package im.sum.viewer.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Start;
import im.sum.Ui;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.store.SUMApplication;
import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.profile.GetStatusMessageRequest;
import im.sum.data_types.api.profile.GetStatusMessageResponse;
import im.sum.data_types.api.profile.GetStatusRequest;
import im.sum.data_types.api.profile.GetStatusResponse;
import im.sum.store.Account;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Server;

@RunWith(AppRunner.class)
public class StatusTest {

    @Test
    public void setStatusAndStatusMessageOnSettingsTab() {
        Server.start().register("statususer", "secret123");
        Activity login = Start.launch();
        Ui.type(login, R.id.auth_login, "statususer");
        Ui.type(login, R.id.auth_password, "secret123");
        Ui.click(login, R.id.btnSignIn);
        final MainActivity main = Ui.next(MainActivity.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        // The settings tab is opened by clicking its tab view, and the wait needs the nickname
        // view both present and shown.
        Ui.waitFor("settings tab", () -> main.findViewById(R.id.layout_settings_info_tv_nickname) != null
                && main.findViewById(R.id.layout_settings_info_tv_nickname).isShown());
        assertEquals("statususer", ((TextView) main.findViewById(R.id.layout_settings_info_tv_nickname)).getText().toString());

        // Opens the status panel and picks its first row, "away" when online.
        Ui.click(main, R.id.llStatusMain);
        Ui.waitFor("status panel", () -> main.findViewById(R.id.llStatusFirst).isShown());
        Ui.click(main, R.id.llStatusFirst);
        final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        // Checked right after the click with no wait, so the account's status must already have
        // changed.
        assertEquals("away", account.getConnectionStatus());

        Ui.click(main, R.id.settings_fragment_edit_user_profile);
        final UserProfileActivity profile = Ui.next(UserProfileActivity.class);
        Ui.type(profile, R.id.etStatusMessage, "at lunch");
        Ui.click(profile, R.id.ibProfileSave);
        Ui.waitFor("status message saved", () -> "at lunch".equals(account.getStatusMessage()));

        // Reads both back from the server as the app does after logging in.
        final String[] kept = new String[2];
        // The replies land in kept from their callbacks, an array that the anonymous invokers can
        // write through a final local. Slot 0 holds the status and slot 1 the message.
        GetStatusRequest status = new GetStatusRequest();
        status.setCallBack(new AbstractInvoker<GetStatusResponse>() {
            @Override
            public void onSuccess(GetStatusResponse response) {
                kept[0] = response.getStatus();
            }
        });
        status.execute(account.getConnections().getAuthClient());
        GetStatusMessageRequest message = new GetStatusMessageRequest();
        message.setCallBack(new AbstractInvoker<GetStatusMessageResponse>() {
            @Override
            public void onSuccess(GetStatusMessageResponse response) {
                // The message text is taken from the reply's DATA parameter.
                kept[1] = response.getParameter(GetStatusMessageResponse.Struct.DATA);
            }
        });
        message.execute(account.getConnections().getAuthClient());
        // Both slots start null, so the wait ends only after both onSuccess callbacks have run.
        Ui.waitFor("status re-read", () -> kept[0] != null && kept[1] != null);
        assertEquals("away", kept[0]);
        assertEquals("at lunch", kept[1]);
    }
}
