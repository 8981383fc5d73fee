/*
 * A settings screen that toggles per-platform access flags, an all-platforms switch, an autodetect
 * flag and auto-login for the current account. onCreate binds the views and builds buttonsList,
 * which pairs each platform toggle with its icon, label and four background drawables. It then
 * draws the starting state from the account's flags. A toggle change calls sendSecurityRequest,
 * which uses the server public key at once or starts a thread that polls until the key appears.
 * makeSecureRequest then updates the local Account flags and sends a SetSecurityRequest whose
 * callbacks dismiss the waiting dialog. Each button's label text is the key that links it to its
 * account flag and request field.
 */
package im.sum.viewer.settings.platform_security;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.data_types.api.security.SetSecurityRequest;
import im.sum.data_types.api.security.SetSecurityResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.settings.platform_security.device_manager.DeviceManagerActivity;

import java.util.ArrayList;

public class PlatformSecurityActivity extends BaseActivity {

    private String TAG = PlatformSecurityActivity.class.getSimpleName();

    @BindView(R.id.web_btn)
    ToggleButton webBtn;
    @BindView(R.id.win8_tb)
    ToggleButton mTbWin8;
    @BindView(R.id.win_tb)
    ToggleButton mTbWin;
    @BindView(R.id.phone_tb)
    ToggleButton mTbPhone;
    @BindView(R.id.linux_tb)
    ToggleButton mTbLinux;
    @BindView(R.id.android_tb)
    ToggleButton mTbAndroid;
    @BindView(R.id.ios_tb)
    ToggleButton mTbIos;
    @BindView(R.id.macos_tb)
    ToggleButton mTbMacOs;
    @BindView(R.id.back_btn)
    ImageButton backBtn;
    @BindView(R.id.sw_all)
    ToggleButton mSwAll;
    @BindView(R.id.web_tv)
    TextView mTvWeb;
    @BindView(R.id.win8_tv)
    TextView mTvWin8;
    @BindView(R.id.win_tv)
    TextView mTvWin;
    @BindView(R.id.phone_tv)
    TextView mTvWinPhone;
    @BindView(R.id.linux_tv)
    TextView mTvLinux;
    @BindView(R.id.android_tv)
    TextView mTvAndroid;
    @BindView(R.id.ios_tv)
    TextView mTvIos;
    @BindView(R.id.macos_tv)
    TextView mTvMacOs;
    @BindView(R.id.auto_login_tb)
    ToggleButton mSwAutoLogin;
    @BindView(R.id.tb_autodetect_enabled)
    ToggleButton mTbAutodetectEnabled;

    @BindView(R.id.iv_web)
    ImageView mIvWeb;
    @BindView(R.id.iv_win8)
    ImageView mIvWin8;
    @BindView(R.id.iv_win)
    ImageView mIvWin;
    @BindView(R.id.iv_phone)
    ImageView mIvWinPhone;
    @BindView(R.id.iv_linux)
    ImageView mIvLinux;
    @BindView(R.id.iv_android)
    ImageView mIvAndroid;
    @BindView(R.id.iv_ios)
    ImageView mIvIos;
    @BindView(R.id.iv_macos)
    ImageView mIvMacOs;

    private Dialog dialog;
    private Thread keyThread;
    private AutoLogin autologin;

    /**
     * Filled once by setToggleCollectionList in the order web, win8, win, phone, linux, android,
     * ios, macos. insertStartStateForElements, switchOn, switchOff and touggleListener all iterate
     * it, so it must be filled before any of them run.
     */
    private ArrayList<ToggleButtonCollection> buttonsList = new ArrayList<>();

    /**
     * Builds an explicit Intent for this screen; the caller starts it.
     */
    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PlatformSecurityActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_security);
        // Must run before any bound field is used; every later step in onCreate reads these
        // fields.
        ButterKnife.bind(this);

        autologin = AutoLogin.getInstance();

        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_in_right_decel);

        Log.d(TAG, "WEB:" + getCurrentAccount().isWEB() +" Android:" + getCurrentAccount().isAndroid());

        // These listeners are attached before insertStartStateForElements. When the stored
        // autodetect value differs from the toggle's current state, the setChecked call at its end
        // fires autoDetectListener.
        mSwAutoLogin.setOnCheckedChangeListener(mSwAutoLoginListener);
        mTbAutodetectEnabled.setOnCheckedChangeListener(autoDetectListener);

        // Must precede insertStartStateForElements, which reads buttonsList.
        setToggleCollectionList();

        // The UI is switched first, then one "ALL" request carries the new state for all six flags
        // that makeSecureRequest sets.
        mSwAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                if (status) {
                    switchOn();
                } else {
                    switchOff();
                }
                sendSecurityRequest("ALL", status);
            }
        });

        // Runs after the mSwAll listener is attached, so mSwAll.setChecked inside it also fires
        // that listener whenever it changes the switch's state.
        insertStartStateForElements();
    }

    /**
     * Chooses one of three cases from six account flags: all true, all false, or mixed. The WEB
     * and Android flags take no part in the choice. Only the mixed case reads each button's own
     * flag.
     */
    private void insertStartStateForElements() {

        // Example: all six flags true means every toggle is checked, the all switch is set on and
        // switchOn redraws everything in its passive look. One false flag among the six sends
        // control to the mixed branch.
        if (getCurrentAccount().isWindows() && getCurrentAccount().isBlackBerry() && getCurrentAccount().isWindowsPhone()
                && getCurrentAccount().isMacOS() && getCurrentAccount().isIos() && getCurrentAccount().isLinux()) {
            // No toggle has touggleListener yet in this branch, so these setChecked calls send no
            // requests.
            for (ToggleButtonCollection mButton : buttonsList) {
                mButton.getButton().setChecked(true);
            }
            mSwAll.setChecked(true);
            switchOn();
        } else if (!getCurrentAccount().isWindows() && !getCurrentAccount().isBlackBerry() && !getCurrentAccount().isWindowsPhone()
                && !getCurrentAccount().isMacOS() && !getCurrentAccount().isIos() && !getCurrentAccount().isLinux()) {
            // switchOff also attaches touggleListener to the toggles other than WEB and ANDROID.
            mSwAll.setChecked(false);
            switchOff();
        } else {

            for (ToggleButtonCollection mButton : buttonsList) {
                // The label text decides which account flag applies. It must exactly match one of
                // the strings below, including the line break in the Windows Phone label.
                String mText = mButton.textView.getText().toString();

                if (mText.equals("WEB"))
                    setSelectedItem(mButton, getCurrentAccount().isWEB() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("WINDOWS 8"))
                    setSelectedItem(mButton, getCurrentAccount().isBlackBerry() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("WINDOWS"))
                    setSelectedItem(mButton, getCurrentAccount().isWindows() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("WINDOWS\nPHONE"))
                    setSelectedItem(mButton, getCurrentAccount().isWindowsPhone() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("MAC OS"))
                    setSelectedItem(mButton, getCurrentAccount().isMacOS() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("IOS"))
                    setSelectedItem(mButton, getCurrentAccount().isIos() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("ANDROID"))
                    setSelectedItem(mButton, getCurrentAccount().isAndroid() ? View.VISIBLE : View.INVISIBLE);
                if (mText.equals("LINUX"))
                    setSelectedItem(mButton, getCurrentAccount().isLinux() ? View.VISIBLE : View.INVISIBLE);

                // WEB and ANDROID get no change listener, so toggling them sends no request. The
                // listener is attached only after setSelectedItem, so the initial setChecked calls
                // send nothing either.
                if (!mButton.getTextView().getText().toString().equals("WEB") && !mButton.getTextView().getText().toString().equals("ANDROID")) {
                    mButton.getButton().setOnCheckedChangeListener(touggleListener);
                }
            }

        }

        // Reads the stored autodetect flag; see the note on the listener setup in onCreate.
        mTbAutodetectEnabled.setChecked(getCurrentAccount().isAutoDetectEnabled());

    }

    /**
     * Builds one buttonsList entry per platform. The drawable ids are passed in the order
     * active-disabled, active-enabled, passive-disabled, passive-enabled, which addToCollection
     * maps to the matching setters.
     */
    private void setToggleCollectionList(){

        addToCollection(  webBtn
                        , mIvWeb
                        , mTvWeb
                        , R.drawable.web_btn_active_disable
                        , R.drawable.web_btn_active_enable
                        , R.drawable.web_btn_pasive_disable
                        , R.drawable.web_btn_pasive_enable);

        addToCollection(  mTbWin8
                        , mIvWin8
                        , mTvWin8
                        , R.drawable.win8_btn_active_disable
                        , R.drawable.win8_btn_active_enable
                        , R.drawable.win8_btn_pasive_disable
                        , R.drawable.win8_btn_pasive_enable);

        addToCollection(  mTbWin
                        , mIvWin
                        , mTvWin
                        , R.drawable.win_btn_active_disable
                        , R.drawable.win_btn_active_enable
                        , R.drawable.win_btn_pasive_disable
                        , R.drawable.win_btn_pasive_enable);

        addToCollection(  mTbPhone
                        , mIvWinPhone,
                          mTvWinPhone
                        , R.drawable.phone_btn_active_disable
                        , R.drawable.phone_btn_active_enable
                        , R.drawable.phone_btn_pasive_disable
                        , R.drawable.phone_btn_pasive_enable);

        addToCollection(  mTbLinux
                        , mIvLinux
                        , mTvLinux
                        , R.drawable.linux_btn_active_disable
                        , R.drawable.linux_btn_active_enable
                        , R.drawable.linux_btn_pasive_disable
                        , R.drawable.linux_btn_pasive_enable);

        addToCollection(  mTbAndroid
                        , mIvAndroid
                        , mTvAndroid
                        , R.drawable.android_btn_active_disable
                        , R.drawable.android_btn_active_enable
                        , R.drawable.android_btn_pasive_disable
                        , R.drawable.android_btn_pasive_enable);

        addToCollection(  mTbIos
                        , mIvIos
                        , mTvIos
                        , R.drawable.ios_btn_active_disable
                        , R.drawable.ios_btn_active_enable
                        , R.drawable.ios_btn_pasive_disable
                        , R.drawable.ios_btn_pasive_enable);

        addToCollection(  mTbMacOs
                        , mIvMacOs
                        , mTvMacOs
                        , R.drawable.macos_btn_active_disable
                        , R.drawable.macos_btn_active_enable
                        , R.drawable.macos_btn_pasive_disable
                        , R.drawable.macos_btn_pasive_enable);

    }

    /**
     * Only VISIBLE and INVISIBLE change anything; any other visibility value leaves the item
     * untouched. VISIBLE shows the round marker, the selected text color and the active-enabled
     * background, and checks the button. INVISIBLE hides the marker, greys the text, uses the
     * active-disabled background and unchecks the button.
     */
    private void setSelectedItem(ToggleButtonCollection item, int visibility) {
        if (visibility == View.VISIBLE) {
            item.getImage().setImageResource(R.drawable.round);
            item.getImage().setVisibility(visibility);
            item.getTextView().setTextColor(Color.parseColor("#ff6813"));
            item.getButton().setBackgroundResource(item.getImgActiveEnabled());
            // When touggleListener calls this, the button already holds the state being set, so
            // setChecked does not fire the listener again.
            item.getButton().setChecked(true);
        }
        if (visibility == View.INVISIBLE) {
            item.getImage().setVisibility(visibility);
            item.getButton().setBackgroundResource(item.getImgActiveDissabled());
            item.getTextView().setTextColor(Color.parseColor("#b1b0b6"));
            item.getButton().setChecked(false);
        }

    }

    /**
     * Wraps the views and drawable ids into a ToggleButtonCollection and appends it, so
     * buttonsList order follows the call order in setToggleCollectionList.
     */
    private void addToCollection(ToggleButton btn, ImageView img, TextView text, int imgActiveDisabled, int imgActiveEnabled, int imgPassiveDisabled, int imgPassiveEnabled ) {
        ToggleButtonCollection current = new ToggleButtonCollection();

        current.setButton(btn);
        current.setImage(img);
        current.setTextView(text);
        current.setImgActiveDissabled(imgActiveDisabled);
        current.setImgActiveEnabled(imgActiveEnabled);
        current.setImgPassiveDissabled(imgPassiveDisabled);
        current.setImgPassiveEnabled(imgPassiveEnabled);

        buttonsList.add(current);
    }

    /**
     * Saves the auto-login setting to local configuration on every change. When on, it stores the
     * current login with its session ID through AutoLogin; when off, it removes that login's
     * stored entry.
     */
    CompoundButton.OnCheckedChangeListener mSwAutoLoginListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(true);
                SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
                autologin.writeData(getCurrentAccount().getLogin(), getCurrentAccount().getSessionID());
            } else {
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(false);
                SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
                autologin.remove(getCurrentAccount().getLogin());
            }
        }
    };

    /**
     * Shows the waiting dialog first so the response callbacks in makeSecureRequest have a dialog
     * to dismiss.
     */
    CompoundButton.OnCheckedChangeListener autoDetectListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
            startWaitingDialog();
            sendSecurityRequest("AUTODETECT", status);
        }
    };

    /**
     * Finds the changed toggle's entry in buttonsList by view id, then sends its label text as the
     * request parameter.
     */
    CompoundButton.OnCheckedChangeListener touggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
            for (int item = 0; item < buttonsList.size(); item++) {
                if (compoundButton.getId() == buttonsList.get(item).getButton().getId()) {
                    ToggleButtonCollection iterator = buttonsList.get(item);
                    // For a checked toggle the UI is updated before the request, so the highlight
                    // shows while the dialog waits.
                    if (status) {
                        setSelectedItem(iterator, View.VISIBLE);
                        startWaitingDialog();
                        // The label text is passed unchanged; makeSecureRequest's switch must
                        // contain the same string for any flag to be set.
                        sendSecurityRequest(iterator.textView.getText().toString(), status);
                    } else if (!iterator.getTextView().getText().toString().equals("WEB") || !iterator.getTextView().getText().toString().equals("ANDROID")) {
                        startWaitingDialog();
                        sendSecurityRequest(iterator.textView.getText().toString(), status);
                        setSelectedItem(iterator, View.INVISIBLE);
                    }
                }
            }
        }
    };

    private void blockElementsOnView(View view, Boolean status) {
        enableDisableView(view, status);
    }

    /**
     * Recurses through the whole subtree, so every descendant of a ViewGroup gets the same enabled
     * state as the group.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * A new dialog is created on each call and replaces the field. The response callbacks dismiss
     * whichever dialog the field holds. Touching outside the dialog does not close it.
     */
    private void startWaitingDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pleas_wait_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * If the server public key is present, the request goes out at once. Otherwise a single
     * background thread waits for it. A call made while such a thread already exists starts
     * nothing new, so its parameter is not sent.
     */
    private void sendSecurityRequest(final String param, final boolean isEnabled) {
        Optional<String> key = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (key.isPresent()) {
            String sessionKey = key.get();
            makeSecureRequest(sessionKey, param, isEnabled);
        } else {
            if (keyThread == null) {
                // Waits for the server public key, then sends the request once
                keyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The inner loop polls once a second until the key appears. After sending,
                        // the thread interrupts itself and clears the field, so a later call can
                        // start a new waiting thread.
                        while (!keyThread.isInterrupted()) {
                            // Polls the current account once a second; the account is fetched
                            // again on each pass, so a key set later is seen.
                            while (!SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().isPresent()) {
                                try {
                                    Log.d("ThreadTest", "sleep 1000");
                                    keyThread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Log.d("ThreadTest", "interrupted");
                                    Thread.currentThread().interrupt();
                                    keyThread = null;

                                    return;
                                }
                            }

                            Log.d("ThreadTest", "send altlogin");
                            // Runs on this background thread; only the response callbacks touch
                            // the dialog.
                            makeSecureRequest(SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().get(), param, isEnabled);
                            Thread.currentThread().interrupt();
                            keyThread = null;
                            return;
                        }
                    }
                });

                Log.d("ThreadTest", "start");
                keyThread.start();
            }
        }
    }

    /**
     * Builds a SecurityOption with only the fields named by param set, and mirrors the same values
     * onto the local Account before the server answers. Example: "WINDOWS\nPHONE" with true sets
     * WPH and the WindowsPhone flag. A param not listed, such as "WEB", sets no field, but the
     * request is still sent.
     */
    private void makeSecureRequest(String sessionKey, String param, boolean isEnabled) {
        final Account account = getCurrentAccount();

        CryptoParameters cp = new CryptoParameters();
        cp.setPublicJSONKey(sessionKey);

        SecurityOption security = new SecurityOption();

        // "ALL" covers six platforms; the WEB and Android flags are left unchanged.
        if (param.equals("ALL")) {

            security.setWIN(isEnabled);
            security.setBLB(isEnabled);
            security.setWPH(isEnabled);
            security.setMAC(isEnabled);
            security.setIOS(isEnabled);
            security.setLIN(isEnabled);

            account.setWindows(isEnabled);
            account.setBlackBerry(isEnabled);
            account.setWindowsPhone(isEnabled);
            account.setMacOS(isEnabled);
            account.setIos(isEnabled);
            account.setLinux(isEnabled);
        } else {
            switch (param) {
                case "WINDOWS":
                    security.setWIN(isEnabled);
                    account.setWindows(isEnabled);
                    break;
                case "LINUX":
                    security.setLIN(isEnabled);
                    account.setLinux(isEnabled);
                    break;
                case "IOS":
                    security.setIOS(isEnabled);
                    account.setIos(isEnabled);
                    break;
                case "WINDOWS 8":
                    security.setBLB(isEnabled);
                    account.setBlackBerry(isEnabled);
                    break;
                case "WINDOWS\nPHONE":
                    security.setWPH(isEnabled);
                    account.setWindowsPhone(isEnabled);
                    break;
                case "MAC OS":
                    security.setMAC(isEnabled);
                    account.setMacOS(isEnabled);
                    break;
                // "AUTODETECT" comes only from autoDetectListener, never from a button label.
                case "AUTODETECT":
                    security.setPolicyAutoDecetEnable(isEnabled);
                    account.setAutoDetectEnabled(isEnabled);
                    break;
            }
        }

        SetSecurityRequest setRequest = new SetSecurityRequest(security, cp);
        // Both success and error close the dialog if it is showing; an error also shows a short
        // toast.
        setRequest.setCallBack(new AbstractInvoker<SetSecurityResponse>() {
            @Override
            public void onSuccess(SetSecurityResponse response) {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
            }
            @Override
            public void onError(SetSecurityResponse response) {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                SToast.showFast(getResources().getString(R.string.action_error));
            }
            // On timeout the same request is executed again on the auth client; no retry count is
            // kept here.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(account.getConnections().getAuthClient());
            }
        });
        setRequest.execute(account.getConnections().getAuthClient());
    }

    /**
     * Syncs the auto-login toggle with stored AutoLogin data each time the screen resumes. When
     * this changes the toggle's state, mSwAutoLoginListener runs and writes or removes the stored
     * entry again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!autologin.isEmpty()) {
            mSwAutoLogin.setChecked(autologin.isAccountSaved(getCurrentAccount().getLogin()));
        } else {
            mSwAutoLogin.setChecked(false);
        }
    }

    /**
     * Enables the main container and redraws each toggle. Listeners are detached first so that
     * setChecked(false) sends no request. WEB and ANDROID are drawn selected; the others are
     * cleared and get touggleListener back.
     */
    private void switchOff() {
        blockElementsOnView(findViewById(R.id.ll_main_container), true);
        for (ToggleButtonCollection button : buttonsList) {
            button.getButton().setOnCheckedChangeListener(null);
            if (!button.getTextView().getText().toString().equals("WEB") && !button.getTextView().getText().toString().equals("ANDROID")) {
                button.getButton().setChecked(false);
                button.getImage().setVisibility(View.INVISIBLE);
                button.getButton().setBackgroundResource(button.getImgActiveDissabled());
                button.getTextView().setTextColor(Color.parseColor("#b1b0b6"));
            } else {
                button.getImage().setImageResource(R.drawable.round);
                button.getImage().setVisibility(View.VISIBLE);
                button.getButton().setBackgroundResource(button.getImgActiveEnabled());
                button.getTextView().setTextColor(Color.parseColor("#ff6813"));
            }
            if (!button.getTextView().getText().toString().equals("WEB") && !button.getTextView().getText().toString().equals("ANDROID")) {
                button.getButton().setOnCheckedChangeListener(touggleListener);
            }
        }
    }

    /**
     * Disables every view under the main container, then draws all toggles in the passive-enabled
     * look with the white marker. No listeners are changed here.
     */
    private void switchOn() {
        blockElementsOnView(findViewById(R.id.ll_main_container), false);
        for (ToggleButtonCollection button : buttonsList) {
            button.getButton().setBackgroundResource(button.getImgPassiveEnabled());
            button.getTextView().setTextColor(Color.parseColor("#ffd1b8"));
            button.getImage().setVisibility(View.VISIBLE);
            button.getImage().setImageResource(R.drawable.white_round);
        }
    }

    /**
     * Opens DeviceManagerActivity with an explicit intent built from the application context.
     */
    public void onDeviceManager(View v){

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DeviceManagerActivity.class);
        startActivity(intent);

    }

    @OnClick(R.id.back_btn)
    public void back(View v) {
        onBackPressed();
    }

    /**
     * Interrupting a waiting key thread makes it return from its sleep without sending a request.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(keyThread != null) {
            keyThread.interrupt();
        }
    }
}
