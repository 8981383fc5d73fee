package im.sum.viewer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.chat.R;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.dialogs.activity.ProfileNotificationDialog;
import im.sum.viewer.dialogs.activity.SetDeviceDialogActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

@RunWith(AppRunner.class)
public class ServerDialogsTest {

    @Test
    public void dialogsTheServerCauses() throws Exception {
        Server server = Steps.friends();
        // alice's other phone gets her pushes: on this device the app offers to register it.
        server.device("alice", "other-phone", "other-token");
        // The server allows this app version no longer: after the login the app says so.
        server.minVersion("2.2");
        Steps.logIn("alice", "secret123");
        AlertDialog[] shown = {null};
        Ui.waitFor("version warning", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains("Version")) {
                    shown[0] = (AlertDialog) d;
                }
            }
            return shown[0] != null;
        });
        shown[0].dismiss();
        server.minVersion("0");

        SetDeviceDialogActivity device = Ui.next(SetDeviceDialogActivity.class);
        // Back can't skip the choice.
        device.onBackPressed();
        assertFalse(device.isFinishing());
        // The name typed over the offered one is the name the server keeps for this device.
        Ui.type(device, R.id.et_dev_name, "Alice tablet");
        Ui.click(device, R.id.btn_ok);
        assertTrue(device.isFinishing());
        Ui.waitFor("this device gets the pushes", () -> "true".equals(devices().getJSONObject(SUMApplication.app().getDeviceID()).optString("push")));
        assertEquals("false", devices().getJSONObject("other-phone").optString("push"));
        assertEquals("Alice tablet", devices().getJSONObject(SUMApplication.app().getDeviceID()).optString("name"));

        // bob stops alice from sending him history: alice is told in a dialog. The notice is pushed
        // once, so it waits for bob in alice's list and her contacts link being logged in.
        Account alice = SUMApplication.app().getAccountManager().getCurrentAccount();
        Ui.waitFor("bob in alice's list, contacts link up",
                () -> alice.getContact("bob.b") != null && alice.getConnections().getContactsClient().isConnectedSUM());
        policy("true");
        ProfileNotificationDialog notice = Ui.next(ProfileNotificationDialog.class);
        assertTrue(((TextView) notice.findViewById(R.id.tvDialogText)).getText().toString().contains("bob.b"));
        Ui.click(notice, R.id.btnOk);
        assertTrue(notice.isFinishing());
    }

    /** bob's policy for alice, all its fields as the app sends them. */
    private static void policy(String historyDisabled) {
        Server.start().send("bob.b", "{\"action\":\"ContactList\",\"subaction\":\"SetPolicy\",\"id\":\"" + System.nanoTime()
                + "\",\"policy\":\"alice\",\"data\":{\"policyhistorydisabled\":\"" + historyDisabled + "\",\"policyreplacenickname\":\"false\","
                + "\"policydisplaymessages\":\"0\",\"policyforcep2pmessages\":\"false\",\"policyforcep2pfiles\":\"false\"}}");
    }

    private static JSONObject devices() throws Exception {
        return new JSONObject(Server.start().send("alice", "{\"action\":\"Devices\",\"subaction\":\"Get\",\"id\":\"" + System.nanoTime() + "\"}"))
                .getJSONObject("data");
    }
}
