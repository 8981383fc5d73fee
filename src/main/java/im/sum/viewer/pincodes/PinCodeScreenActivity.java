/*
 * Shows a PIN lock screen for one account and decides what an entered PIN does. The on-screen
 * keypad (onKeyboardPressed) builds the text in etPincode, and a text watcher enables the enter
 * button and clears the error look. The enter button compares the text with the account's normal,
 * fake and destroy PINs. A normal or fake match sets the account's fake flag and closes the
 * screen. A destroy match sends a security request that, on success, drops the auto-login entry
 * and exits the app. When back is allowed, onBackToLogin removes the shown account, shifting the
 * remaining accounts down through slots 1 to 3 before reopening MainActivity.
 */
package im.sum.viewer.pincodes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.data_types.api.security.SetSecurityRequest;
import im.sum.data_types.api.security.SetSecurityResponse;
import im.sum.event.EventController;
import im.sum.notifications.futuretask.DialogFutureTask;
import im.sum.store.Account;
import im.sum.store.AccountManager;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class PinCodeScreenActivity extends BaseActivity {

    /**
     * Account whose PINs are checked; chosen in onCreate and used by every handler below.
     */
    private Account account;

    @BindView(R.id.et_picode)
    EditText etPincode;
    @BindView(R.id.get_in_btn)
    Button getInBtn;
    @BindView(R.id.get_in_line)
    ImageView ivGetInLine;
    @BindView(R.id.iv_invalid_pin_code)
    ImageView ivInvalidPinCode;
    @BindView(R.id.btn_back_pincode)
    ImageButton mBtnBack;
    @BindView(R.id.topBackground)
    TextView mTvLetter;
    @BindView(R.id.tv_nickname_text)
    TextView mTvNick;
    @BindView(R.id.number_0)
    LinearLayout number_0;
    @BindView(R.id.number_1)
    LinearLayout number_1;
    @BindView(R.id.number_2)
    LinearLayout number_2;
    @BindView(R.id.number_3)
    LinearLayout number_3;
    @BindView(R.id.number_4)
    LinearLayout number_4;
    @BindView(R.id.number_5)
    LinearLayout number_5;
    @BindView(R.id.number_6)
    LinearLayout number_6;
    @BindView(R.id.number_7)
    LinearLayout number_7;
    @BindView(R.id.number_8)
    LinearLayout number_8;
    @BindView(R.id.number_9)
    LinearLayout number_9;
    @BindView(R.id.number_clear)
    LinearLayout number_clear;
    @BindView(R.id.number_delete)
    LinearLayout number_delete;

    /**
     * Sets the shared opened flag as soon as the intent is built, before the screen starts.
     * enableBack is stored under "isUniqLogin", which mCheckBackButton reads.
     */
    public static Intent getPinCodeActivity(Context context, int accountNum, boolean enableBack) {
        BaseActivity.IS_PINCODE_ACTIVITY_OPENED = true;
        Intent intent = new Intent();
        intent.setClass(context, PinCodeScreenActivity.class);
        intent.putExtra("isUniqLogin", enableBack);
        intent.putExtra("ACCOUNT_NUM", accountNum);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincodes_screen);
        ButterKnife.bind(this);
        // With ACCOUNT_NUM present, that slot is loaded. getCurrentAccount() is still called,
        // because it supplies getIntExtra's default argument.
        if (getIntent().hasExtra("ACCOUNT_NUM"))
            account = SUMApplication.app().getAccountManager().getAccount(getIntent().getIntExtra("ACCOUNT_NUM", getCurrentAccount().getAccountNumber()));
        else
            account = getCurrentAccount();

        // Runs before the fields are filled so the window can show over the lock screen and turn
        // the display on.
        wakeUpScreen();
        mTvLetter.setText(account.getAccountLetter());
        mTvNick.setText(account.getLogin());

        // Starts disabled; only the text watcher enables it, once the field holds at least one
        // character.
        getInBtn.setEnabled(false);
        getInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: normal, fake, destroy. Each counts only while its
                // status flag is on. If the normal and fake PINs are both "1234" and both enabled,
                // entering 1234 takes the normal branch.
                if (account.isAppPinCodeStatus() && etPincode.getText().toString().equals(account.getAppPinCode())) {
                    Log.d("PinCode", "APP MENU");
                    // The normal PIN turns fake mode off before the screen closes and the shared
                    // flag is cleared.
                    account.setFakeActivated(false);
                    finish();
                    BaseActivity.IS_PINCODE_ACTIVITY_OPENED = false;
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                } else if (account.isAppFakePinStatus() && etPincode.getText().toString().equals(account.getAppFakePin())) {
                    Log.d("PinCode", "FAKE MENU");
                    // Same exit as the normal PIN, but the account is left in fake mode.
                    account.setFakeActivated(true);
                    finish();
                    BaseActivity.IS_PINCODE_ACTIVITY_OPENED = false;
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                } else if (account.getAppDestroyPin() != null
                        && etPincode.getText().toString().equals(account.getAppDestroyPin())
                        && account.isAppDestroyPinStatus()) {
                    // Only starts the server request; the screen stays open until the callback
                    // exits the app or shows an error.
                    sendSecurityRequest();
                } else {
                    // The red border and error icon stay until the next text change, when the
                    // watcher resets both.
                    etPincode.setBackgroundResource(R.drawable.shape_background_pincode_boardeditext_reds);
                    ivInvalidPinCode.setVisibility(View.VISIBLE);

                    if (SUMApplication.isVibrationEnable()) {
                        Vibrator vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 500 ms when vibration is enabled app-wide.
                        vibr.vibrate(500);
                    }
                }

            }
        });

        etPincode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips the update if any of the four bound view fields is null.
                if (etPincode != null && ivInvalidPinCode != null && getInBtn != null && ivGetInLine != null) {
                    String text = etPincode.getText().toString();
                    // Any edit, including the keypad's setText calls, resets the error look shown
                    // after a wrong PIN.
                    etPincode.setBackgroundResource(R.drawable.shape_background_pincode_boardeditext_gray);
                    ivInvalidPinCode.setVisibility(View.INVISIBLE);
                    if (text.length() != 0) {
                        getInBtn.setEnabled(true);
                        ivGetInLine.setVisibility(View.VISIBLE);
                        getInBtn.setBackgroundResource(R.drawable.shape_background_pincode_button);
                    } else {
                        getInBtn.setEnabled(false);
                        ivGetInLine.setVisibility(View.INVISIBLE);
                        // Empty text: the button is disabled, greyed and its underline hidden,
                        // matching its starting state.
                        getInBtn.setBackgroundColor(Color.parseColor("#bcb8cb"));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs last, after the layout is bound, because it changes mBtnBack.
        mCheckBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posts FinishPinCode on every destruction, including after finish() on unlock and after
        // startMainActivity.
        EventController.getInstance().post(new DialogFutureTask.FinishPinCode());
    }

    private void mCheckBackButton() {
        // Without the extra the default is false, so the back button stays hidden.
        if (getIntent().getBooleanExtra("isUniqLogin", false)) {
            mBtnBack.setVisibility(View.VISIBLE);
        } else {
            mBtnBack.setVisibility(View.INVISIBLE);
        }

        // Removed after reading so any later read of this intent's extra returns the false
        // default.
        getIntent().removeExtra("isUniqLogin");

    }

    private void wakeUpScreen() {

        Window window = getWindow();
        // These flags let the window appear over the keyguard and switch the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock w = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // ACQUIRE_CAUSES_WAKEUP wakes the screen at acquire time. Releasing at once keeps the lock
        // from holding the screen on.
        w.acquire();
        w.release();
    }

    void sendSecurityRequest() {
        // The server public key of the manager's current account is passed to the request through
        // CryptoParameters.
        String sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().get();
        CryptoParameters cp = new CryptoParameters();
        cp.setPublicJSONKey(sessionKey);
        SecurityOption security = new SecurityOption();
        // The request's only setting is setLogiEnable(false).
        security.setLogiEnable(false);
        SetSecurityRequest setRequest = new SetSecurityRequest(security, cp);

        setRequest.setCallBack(new AbstractInvoker<SetSecurityResponse>() {
            @Override
            public void onSuccess(SetSecurityResponse response) {
                // The auto-login entry is removed before the app exits.
                AutoLogin.getInstance().remove(account.getLogin());
                SUMApplication.app().exitApplication();
                BaseActivity.IS_PINCODE_ACTIVITY_OPENED = false;
            }

            @Override
            public void onError(SetSecurityResponse setSecurityResponse) {
                // On failure only a short toast is shown; the screen stays so the user can try
                // again.
                SToast.showFast(getString(R.string.error_request_server));
            }
        });
        setRequest.execute(account.getConnections().getAuthClient());
    }

    /**
     * Appends the pressed key's text; setText fires the text watcher, which updates the button
     * state.
     */
    void checkPhoneFiled(String text){
        etPincode.setText(etPincode.getText() + text);
    }

    /**
     * An empty string would make substring throw, so callers check the length first.
     */
    public String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * With one account the whole app exits. Otherwise the shown account's slot and the total pick
     * a handler; for example slot 2 of 3 runs exitSecondOfThreeAccount. Pairs outside the five
     * listed do nothing.
     */
    public void onBackToLogin(View view) {
        if (AccountManager.getInstance().getCurrentAccountsListSize() == 1) {
            SUMApplication.app().exitApplication();
        } else {
            int position = account.getAccountNumber();
            int totalSize = AccountManager.getInstance().getCurrentAccountsListSize();

            if (position == 2 && totalSize == 3) {
                exitSecondOfThreeAccount();
            } else if (position == 1 && totalSize == 3) {
                exitFirstOfThreeAccount();
            } else if (position == 3 && totalSize == 3) {
                exitThirdAccount();
            } else if (position == 1 && totalSize == 2) {
                exitFirstOfTwoAccount();
            } else if (position == 2 && totalSize == 2) {
                exitSecondOfTwoAccount();
            }
        }
    }

    private void exitFirstOfTwoAccount() {
        // The slot 2 reference is taken before removeAccount(1), so the account survives the
        // reshuffle.
        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);

        SUMApplication.app().getAccountManager().removeAccount(1);
        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);

        SUMApplication.app().getAccountManager().setCurrentAccount(1);

        // Slot 2 is emptied with removeAccountWithoutClose, since the same Account object now sits
        // in slot 1.
        SUMApplication.app().getAccountManager().removeAccountWithoutClose(2);
        startMainActivity();
    }

    private void exitSecondOfTwoAccount() {
        // Slot 1 becomes current before slot 2 is removed.
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        SUMApplication.app().getAccountManager().removeAccount(2);
        startMainActivity();
    }

    private void exitThirdAccount() {
        // Slot 2 becomes current if its PIN is on, else slot 1 if its PIN is on, else slot 2. For
        // example, with slot 2 off and slot 1 on, slot 1 is chosen.
        if (SUMApplication.app().getAccountManager().getAccount(2).isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        } else if (SUMApplication.app().getAccountManager().getAccount(1).isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        } else {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
        SUMApplication.app().getAccountManager().removeAccount(3);
        startMainActivity();
    }

    private void exitFirstOfThreeAccount() {
        int startActiveAccount = account.getAccountNumber();

        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);
        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);

        SUMApplication.app().getAccountManager().removeAccount(1);
        // Old slot 2 moves to 1 and old slot 3 moves to 2; both references were fetched before the
        // removal.
        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);

        // Slot 3 is emptied without closing, because its account now lives in slot 2.
        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);

        // Slot 1 becomes current only when startActiveAccount is 2 and the old second account has
        // its PIN on; otherwise slot 2, the old third account.
        if (startActiveAccount == 2 && accountSecond.isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        } else {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
        startMainActivity();
    }

    private void exitSecondOfThreeAccount() {
        int numActiveAccount = account.getAccountNumber();

        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);
        Account accountFirst = SUMApplication.app().getAccountManager().getAccount(1);

        SUMApplication.app().getAccountManager().removeAccount(2);
        // Old slot 3 moves to 2, while the first account stays in slot 1.
        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);

        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);

        // Maps old slot 3 to new slot 2 and old slot 1 to slot 1, preferring an account with its
        // PIN on. When no branch matches, slot 2 is chosen.
        if (numActiveAccount == 3 && accountThird.isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        } else if (numActiveAccount == 3 && accountFirst.isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        } else if (numActiveAccount == 1 && accountFirst.isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        } else if (numActiveAccount == 1 && accountThird.isAppPinCodeStatus()) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        } else {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // isPinEnabled is read from the new current account, which the exit helper set just before
        // this call.
        intent.putExtra("isPinEnabled", getCurrentAccount().isAppPinCodeStatus());
        intent.putExtra("isUniqLogin", true);
        startActivity(intent);
        // The PIN screen closes after MainActivity starts, so its onDestroy event follows the
        // launch.
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back acts only while the back button is visible; otherwise it is ignored, so the
        // screen cannot be dismissed that way.
        if (mBtnBack.getVisibility() == View.VISIBLE) {
            onBackToLogin(null);
        }
    }

    public void onKeyboardPressed(View v) {
        // Matches the clicked view's id against each bound key's id, so these fields must be bound
        // before any key press.
        if (v.getId() == number_1.getId()){
            checkPhoneFiled("1");
        }else if (v.getId() == number_2.getId()){
            checkPhoneFiled("2");
        }else if (v.getId() == number_3.getId()){
            checkPhoneFiled("3");
        }else if (v.getId() == number_4.getId()){
            checkPhoneFiled("4");
        }else if (v.getId() == number_5.getId()){
            checkPhoneFiled("5");
        }else if (v.getId() == number_6.getId()){
            checkPhoneFiled("6");
        }else if (v.getId() == number_7.getId()){
            checkPhoneFiled("7");
        }else if (v.getId() == number_8.getId()){
            checkPhoneFiled("8");
        }else if (v.getId() == number_9.getId()){
            checkPhoneFiled("9");
        }else if (v.getId() == number_delete.getId()){
            // The length check keeps removeLastChar from receiving an empty string.
            if (etPincode.getText().toString().length() != 0)
            etPincode.setText(removeLastChar(etPincode.getText().toString()));
        }else if (v.getId() == number_0.getId()){
            checkPhoneFiled("0");
        }else if (v.getId() == number_clear.getId()){
            // Clearing fires the watcher, which disables the button again.
            etPincode.setText("");
        }
    }
}
