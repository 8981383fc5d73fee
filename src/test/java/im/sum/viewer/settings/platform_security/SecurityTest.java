/*
 * Walks a new account through the security parts of settings in one ordered run. It covers the
 * node info dialog behind the build row, the number card with its refused save, the platform
 * switches checked against what the server keeps, and the device list and its history. Dialogs are
 * picked from all shown ones by a view they contain. The server's copy of the settings is read
 * again with a GetSecurityRequest each time it is needed, so every switch is checked only after
 * its round trip.
 */
package im.sum.viewer.settings.platform_security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.AppRunner;
import im.sum.Ui;
import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.SettingsSteps;
import im.sum.viewer.settings.platform_security.device_manager.DeviceManagerActivity;
import im.sum.viewer.settings.platform_security.device_manager.HistoryDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SecurityTest {

    @Test
    public void platformsDevicesNumberCardAndNodeInfo() throws Exception {
        MainActivity main = SettingsSteps.logInNew("secuser");
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();

        // Node info from the build row.
        SettingsSteps.settingsRow(main, R.id.build_version_layout);
        // shown returns null when no shown dialog holds dialog_sms_text, so a missing dialog fails
        // at the next line with a NullPointerException.
        Dialog node = shown(R.id.dialog_sms_text);
        String info = ((TextView) node.findViewById(R.id.dialog_sms_text)).getText().toString();
        // The text must begin with "Node: " followed by the account's current node and must also
        // contain "auth: true"; nothing else in it is checked.
        assertTrue(info, info.startsWith("Node: " + account.getCurrentNode()) && info.contains("auth: true"));
        node.dismiss();

        // The number card: no number while unpaid, so saving it to the gallery is refused.
        Ui.click(main, R.id.settings_ib_overview);
        Ui.waitFor("number card", () -> shown(R.id.save_to_gallery) != null);
        Dialog card = shown(R.id.save_to_gallery);
        assertTrue(((TextView) card.findViewById(R.id.login)).getText().toString().contains("secuser"));
        // An unpaid account has no number, so the card's number field is empty, and that is why
        // the save below is refused.
        assertEquals("", ((TextView) card.findViewById(R.id.number)).getText().toString());
        card.findViewById(R.id.save_to_gallery).performClick();
        card.findViewById(R.id.save).performClick();
        // The refusal is a toast with its own layout, so its text is read from that layout's text
        // view rather than from the toast's message.
        Ui.waitFor("no number told", () -> ShadowToast.getLatestToast() != null
                && main.getString(R.string.number_set_empty).equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));

        // Platforms: all off, then Windows alone on again.
        Ui.click(main, R.id.fragment_settings_ll_platform_security);
        PlatformSecurityActivity security = Ui.next(PlatformSecurityActivity.class);
        assertTrue(((CompoundButton) security.findViewById(R.id.sw_all)).isChecked());
        Ui.click(security, R.id.sw_all);
        // optString gives "" for a missing key, so the poll keeps going until the server actually
        // holds "lin" as "false".
        Ui.waitFor("all off on the server", () -> "false".equals(kept(account).optString("lin")));
        Ui.click(security, R.id.win_tb);
        Ui.waitFor("windows on on the server", () -> "true".equals(kept(account).optString("win")));
        // Turning Windows back on leaves the other platforms off: mac is still "false" on the
        // server, and the account's own flags match.
        assertEquals("false", kept(account).optString("mac"));
        assertTrue(account.isWindows());
        assertFalse(account.isLinux());

        // Devices: this phone holds the pushes; tapping it again changes nothing.
        Ui.click(security, R.id.btn_device_manager);
        DeviceManagerActivity devices = Ui.next(DeviceManagerActivity.class);
        ListView list = (ListView) devices.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built by the adapter and clicked directly; this is a click on the row
        // itself, not a list item click.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("PUSH Enabled", ((TextView) row.findViewById(R.id.tv_item_push)).getText().toString());
        row.performClick();
        Ui.idle();
        // The only device already held the pushes, and after the tap it still does.
        assertTrue(account.getDeviceList().get(0).isPushEnabled());
        Ui.click(devices, R.id.btn_device_history);
        HistoryDeviceActivity history = Ui.next(HistoryDeviceActivity.class);
        // The history is expected to list exactly as many entries as the account has devices.
        assertEquals(account.getDeviceList().size(), ((ListView) history.findViewById(R.id.lv_history_devices)).getAdapter().getCount());
    }

    /** The last dialog shown that holds this view. */
    private static Dialog shown(int view) {
        // Every shown dialog is scanned and the last one holding the view is kept, so when two
        // dialogs match, the later one in ShadowDialog's list wins; with no match the result is
        // null.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(view) != null) {
                found = d;
            }
        }
        return found;
    }

    /** The account's security settings as the server keeps them. */
    private static JSONObject kept(Account account) throws Exception {
        // A one-element array lets the callback hand its result back to this method, since
        // captured locals must be effectively final.
        JSONObject[] kept = new JSONObject[1];
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                try {
                    kept[0] = new JSONObject(response.getParameter("data"));
                } catch (Exception e) {
                    // Unparsable data, or a missing "data" parameter that makes the constructor
                    // throw, gives an empty object, whose optString then returns "" for any key.
                    kept[0] = new JSONObject();
                }
            }
        });
        request.execute(account.getConnections().getAuthClient());
        // Only onSuccess fills the slot, so a failed request leaves it null and the wait does not
        // end.
        Ui.waitFor("security re-read", () -> kept[0] != null);
        return kept[0];
    }
}
