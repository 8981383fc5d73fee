/*
 * Shows a dialog that cannot be cancelled, where the user names this device, picks Main or Guest,
 * and toggles push. When OK is pressed with Main checked, it sends a SetDeviceRequest through the
 * current account's auth client. In every case OK then closes the activity. The toggle listeners
 * keep Main and Guest opposite and switch push off whenever Guest is chosen. On a successful
 * response with push enabled, the account's device list is rewritten so that only the entry whose
 * UID matches this device has push set.
 */
package im.sum.viewer.dialogs.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.devices.SetDeviceRequest;
import im.sum.data_types.api.devices.SetDeviceResponse;
import im.sum.notifications.NotificationsController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.dialogs.SetDeviceDialog;

public class SetDeviceDialogActivity extends BaseActivity {

    private Context context;
    private Account account;
    /**
     * The push ID is read once, when the activity is constructed, and is sent unchanged with the
     * request.
     */
    private String pushUID = SUMApplication.app().getPushID();
    private int
            height = 350,
            width = 320;

    /**
     * Mirrors the push toggle through isPushEnabledListener, so it only changes when the toggle's
     * checked state actually changes. Both sendDeviceRequest and its response callback read it.
     */
    private boolean isPushEnabled;

    ToggleButton tbPushEnabled;
    ToggleButton tbDevTypeMain;
    ToggleButton tbDevTypeGuest;

    String TAG_MAIN = "Main", TAG_GUEST = "Guest";

    CompoundButton.OnCheckedChangeListener isPushEnabledListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isPushEnabled = isChecked;
        }
    };

    /**
     * One listener serves both type toggles and tells them apart by tag. Because setChecked only
     * fires a listener on a real state change, the chain stops after one hop. Unchecking Main
     * checks Guest, and Guest's branch then turns push off, so Main off always ends as Guest on
     * with push off.
     */
    CompoundButton.OnCheckedChangeListener deviceTypeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getTag().equals(TAG_MAIN)) {
                if (isChecked) tbDevTypeGuest.setChecked(false);
                else tbDevTypeGuest.setChecked(true);
            } else if (buttonView.getTag().equals(TAG_GUEST)) {
                if (isChecked) {
                    tbDevTypeMain.setChecked(false);
                    tbPushEnabled.setChecked(false);
                } else {
                tbDevTypeMain.setChecked(true);
                tbPushEnabled.setChecked(true);
                }
            }
        }
    };

    private String deviceName = Utils.getDeviceName();
    private boolean isDeviceEnabled = true;

    /**
     * Only a Main device registers itself; choosing Guest just closes the dialog without any
     * request.
     */
    private View.OnClickListener buttonOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tbDevTypeMain != null) {
                if (tbDevTypeMain.isChecked()) sendDeviceRequest();
            }
            finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_device);
        setFinishOnTouchOutside(false);
        context = SUMApplication.app().getApplicationContext();
        account = SUMApplication.app().getCurrentAccount();
        EditText etDeviceName = (EditText) findViewById(R.id.et_dev_name);
        etDeviceName.setText(deviceName);
        etDeviceName.setSelection(etDeviceName.getText().length());
        tbPushEnabled = (ToggleButton) findViewById(R.id.tb_device_push_enabled);
        tbPushEnabled.setOnCheckedChangeListener(isPushEnabledListener);
        // The listener is attached before setChecked, so a change to checked here is copied into
        // isPushEnabled.
        tbPushEnabled.setChecked(true);
        tbDevTypeMain = (ToggleButton) findViewById(R.id.tb_dev_type_main);
        tbDevTypeGuest = (ToggleButton) findViewById(R.id.tb_dev_type_guest);
        tbDevTypeMain.setOnCheckedChangeListener(deviceTypeListener);
        // The tag must be in place before the setChecked on the next line, because that call can
        // fire deviceTypeListener, which calls getTag().equals on it.
        tbDevTypeMain.setTag(TAG_MAIN);
        tbDevTypeMain.setChecked(true);
        tbDevTypeGuest.setOnCheckedChangeListener(deviceTypeListener);
        tbDevTypeGuest.setTag(TAG_GUEST);
        Button buttonOk = (Button) findViewById(R.id.btn_ok);
        buttonOk.setOnClickListener(buttonOkOnClickListener);
        NotificationsController.refreshNotificator(SetDeviceDialog.class);
    }

    /**
     * Back is swallowed on purpose. Together with setFinishOnTouchOutside(false), this leaves the
     * OK button as the only way out.
     */
    @Override
    public void onBackPressed() {

    }

    private void sendDeviceRequest() {
        SetDeviceRequest setDeviceRequest = new SetDeviceRequest();
        setDeviceRequest.setDeviceUID(SUMApplication.app().getDeviceID());
        // The name is re-read from the field at send time, so edits the user made in the dialog
        // are what gets sent.
        deviceName = ((EditText) findViewById(R.id.et_dev_name)).getText().toString();
        setDeviceRequest.setDeviceData(deviceName, isPushEnabled, pushUID, isDeviceEnabled);
        setDeviceRequest.setCallBack(new AbstractInvoker<SetDeviceResponse>() {
            @Override
            public void onBackground(final SetDeviceResponse response) {
                // This runs in the response callback and changes only the local device list.
                // Nothing is updated on failure or when push is off. When it runs, the entry
                // matching this device's ID gets push true and every other entry gets false.
                if (response.isSuccess()) {
                    if (isPushEnabled) {
                        for (DeviceData deviceData : account.getDeviceList()) {
                            if (deviceData.getDeviceUID().contentEquals(SUMApplication.app().getDeviceID())) {
                                deviceData.setPush(true);
                            } else {
                                deviceData.setPush(false);
                            }
                        }
                    }
                }
            }
        });
        setDeviceRequest.execute(account.getConnections().getAuthClient());
    }
}
