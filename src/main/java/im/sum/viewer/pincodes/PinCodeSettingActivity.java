/*
 * Runs the screen that turns on the app pin, a fake pin and a destroy pin, one row each with a
 * toggle, a header layout and a frame holding a fragment. On start, checkPinStatatesOnstart reads
 * the account flags and fills each frame with either a set-pin fragment or an old-pin fragment.
 * Fragments report progress by broadcasting an int id to fragmentChangeReceiver, which swaps the
 * fragment in the matching frame and resyncs the toggles. The tens digit picks the row (1 pin, 2
 * fake, 3 destroy) and the units digit picks the fragment (1 set, 2 success, 3 old pin). Toggle
 * changes go through switch_listener, which refuses fake until a pin is set and destroy until a
 * fake pin is set. Unchecking pin cascades into unchecking the other two.
 */
package im.sum.viewer.pincodes;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.chat.BaseActivity;
import im.sum.data_types.api.security.ChangeSecurityResponse;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class PinCodeSettingActivity extends BaseActivity {
    private String TAG = PinCodeSettingActivity.class.getSimpleName();
    /**
     * An account pin or fake pin equal to this value is treated as not set, and enabling a
     * dependent toggle is refused.
     */
    private String DEFAULT_PIN = "0000";
    @BindView(R.id.mToggleButton)
    ToggleButton mTbPin;
    @BindView(R.id.mLlPin)
    LinearLayout mLlPin;
    @BindView(R.id.flPin)
    FrameLayout mFlPin;
    @BindView(R.id.mToggleFake)
    ToggleButton mTbFake;
    @BindView(R.id.mLlFake)
    LinearLayout mLlFake;
    @BindView(R.id.flFake)
    FrameLayout mFlFake;
    @BindView(R.id.mToggleDestroy)
    ToggleButton mTbDestroy;
    @BindView(R.id.mLlDestroy)
    LinearLayout mLlDestroy;
    @BindView(R.id.flDestroy)
    FrameLayout mFlDestroy;
    @BindView(R.id.mBack)
    ImageButton mBack;
    /**
     * Listens for server responses to security changes; the handler only logs the result.
     */
    BaseHandler brPinSet;

    /**
     * Builds an explicit intent for starting this screen from any context.
     */
    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PinCodeSettingActivity.class);
        return intent;
    }

    BroadcastReceiver fragmentChangeReceiver;
    /**
     * Last fragment id received by broadcast; it stays 0 until the first broadcast arrives, so
     * until then the row click handlers only toggle frame visibility.
     */
    int fragmentId = 0;


    /**
     * One listener serves all three toggles and finds which one fired by comparing view ids. Calls
     * to setChecked inside it only re-enter it when the state really changes.
     */
    CompoundButton.OnCheckedChangeListener switch_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
            ToggleButton currentSwitch = (ToggleButton) compoundButton;


            // Checking pin only colours and opens the frame. Unchecking also unchecks destroy and
            // fake, and each of those fires this listener again to collapse its own row.
            if (mTbPin.getId() == currentSwitch.getId()) {
                if (isChecked) {
                    makeSwitchWork(currentSwitch, isChecked);
                    loadPinSetForm(isChecked);
                } else {
                    //Set BackGround White
                    makeSwitchWork(currentSwitch, isChecked);
                    mTbDestroy.setChecked(false);
                    mTbFake.setChecked(false);
                }
            }
            if (mTbFake.getId() == currentSwitch.getId()) {
                if (isChecked) {
                    // Fake stays off while the account pin still equals DEFAULT_PIN. Resetting the
                    // switch to false re-enters this listener through the unchecked branch.
                    if (getAccount().getAppPinCode().equals(DEFAULT_PIN)) {
                        SToast.showFast(getString(R.string.set_pin));
                        currentSwitch.setChecked(false);
                    } else {
                        if (!getAccount().getAppPinCode().equals(DEFAULT_PIN)) {
                            loadFakePinSet(isChecked);
                            makeSwitchWork(currentSwitch, isChecked);
                        }
                    }
                } else {
                    // The row is collapsed and destroy unchecked.
                    makeSwitchWork(currentSwitch, isChecked);
                    loadFakePinSet(isChecked);
                    mTbDestroy.setChecked(false);
                }
            }
            if (mTbDestroy.getId() == currentSwitch.getId()) {
                if (isChecked) {
                    if (getAccount().getAppPinCode().equals(DEFAULT_PIN)) {
                        SToast.showFast(getString(R.string.set_pin));
                        currentSwitch.setChecked(false);
                    } else {
                        // Destroy needs both a real pin and a real fake pin. For example, pin set
                        // but fake still DEFAULT_PIN shows the set_fake message and reverts the
                        // switch.
                        if (getAccount().getAppFakePin().equals(DEFAULT_PIN)) {
                            currentSwitch.setChecked(false);
                            SToast.showFast(getString(R.string.set_fake));
                        } else if (!getAccount().getAppFakePin().equals(DEFAULT_PIN)) {
                            loadDestroyPinSet(isChecked);
                            makeSwitchWork(currentSwitch, isChecked);
                        }
                    }
                } else {
                    // Unchecking destroy has no cascade, because no other row depends on it.
                    loadDestroyPinSet(isChecked);
                    makeSwitchWork(currentSwitch, isChecked);
                }
            }
            // Every change ends with the soft keyboard forced hidden, whichever branch ran.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pin_code_setting);
        // Binding must come before any use of the annotated fields below.
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The security-response handler is registered before the fragment receiver.
        createPinSetBroadcast();
        fragmentChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which falls through to the default fragment and the
                // destroy frame in the lookups below.
                fragmentId = intent.getIntExtra("fragment", 0);
                KeyboardUtils.hideKeyboard(PinCodeSettingActivity.this);
                // The pin frame is disabled while its fragment is swapped. It is then re-enabled
                // only if the pin toggle ends up checked after getFragmentFromReceiver has updated
                // the views.
                enableDisableView(mFlPin, false);
                Log.d(TAG, "received from fragment = " + fragmentId);
                FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
                // getFragmentFromReceiver runs before commit and changes toggles and layouts as a
                // side effect. For example, id 23 creates an OldPinFragment for the fake frame,
                // checks mTbFake and locks it.
                fTransaction.replace(getFrameId(fragmentId), getFragmentFromReceiver(fragmentId));
                enableDisableView(mFlPin, mTbPin.isChecked());
                // After a set-pin fragment loads, the pin toggle is forced off. If that changes
                // its state, the listener also turns fake and destroy off.
                if (fragmentId == 11) {
                    Log.d(TAG, "fragmentId == LOAD_PINCODE_SET = replaced");
                    mTbPin.setChecked(false);
                }
                if (fragmentId == 21) {
                    mTbDestroy.setChecked(false);
                }
                // After an old fake-pin fragment, destroy is re-checked only if the account
                // already has destroy status.
                if (fragmentId == 23) {
                    if (getAccount().isAppDestroyPinStatus()) {
                        mTbDestroy.setChecked(true);
                    }
                }
                // After an old pin fragment, the dependent toggles are restored from account
                // flags: fake if fake status is on, destroy only if fake and destroy are both on.
                if (fragmentId == 13) {
                    if (getAccount().isAppFakePinStatus()) {
                        mTbFake.setChecked(true);
                    }
                    if (getAccount().isAppFakePinStatus() && getAccount().isAppDestroyPinStatus()) {
                        mTbDestroy.setChecked(true);
                    }
                }
                // The transaction is committed last, after all the toggle changes above have run.
                fTransaction.commit();
            }
        };
        IntentFilter filter = new IntentFilter("im.sum.viewer.pincode.receiver");
        // The receiver is registered for as long as the activity lives and is unregistered in
        // onDestroy.
        registerAppReceiver(fragmentChangeReceiver, filter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Initial toggle states are applied before the listeners are attached, so the setChecked
        // calls made here do not trigger the dependency checks or cascades.
        checkPinStatatesOnstart(getAccount().isAppPinCodeStatus(), getAccount().isAppFakePinStatus(), getAccount().isAppDestroyPinStatus());
        mTbPin.setOnCheckedChangeListener(switch_listener);
        mTbFake.setOnCheckedChangeListener(switch_listener);
        mTbDestroy.setOnCheckedChangeListener(switch_listener);
    }

    /**
     * The current account is looked up on every call rather than cached, so each check sees the
     * latest pin values.
     */
    private Account getAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Tiramisu on, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Change fragments when the buttons are clicked
     * Just override the pin fragment
     */
    private void loadPinSetForm() {
        // Clicking the row flips frame visibility. Opening the frame also checks the toggle, which
        // runs switch_listener and its pin-set check.
        if (mFlPin.getVisibility() == View.GONE) {
            mFlPin.setVisibility(View.VISIBLE);
            mTbPin.setChecked(true);
        } else {
            mFlPin.setVisibility(View.GONE);
        }
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        // The frame is refilled only when the last broadcast id belongs to the pin row (11, 12 or
        // 13); otherwise the fragment already there is kept.
        if (fragmentId == 11 || fragmentId == 13 || fragmentId == 12) {
            Fragment fragment = getFragmentFromReceiver(fragmentId);
            fTransaction.replace(mFlPin.getId(), fragment);
            fTransaction.commit();
        }
    }


    /**
     * Change fragments when the buttons are clicked
     * Just override the fake pin fragment
     */
    private void loadFakePinSet() {
        // Works the same way as the pin row, but for the fake frame and ids 21 to 23.
        if (mFlFake.getVisibility() == View.GONE) {
            mFlFake.setVisibility(View.VISIBLE);
            mTbFake.setChecked(true);
        } else {
            mFlFake.setVisibility(View.GONE);
        }
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        if (fragmentId == 21 || fragmentId == 23 || fragmentId == 22) {
            Fragment fragment = getFragmentFromReceiver(fragmentId);
            fTransaction.replace(mFlFake.getId(), fragment);
            fTransaction.commit();
        }
    }

    /**
     * Change fragments when the buttons are clicked
     * Just override the destroy pin fragment
     */
    private void loadDestroyPinSet() {
        // Works the same way as the pin row, but for the destroy frame and ids 31 to 33.
        if (mFlDestroy.getVisibility() == View.GONE) {
            mFlDestroy.setVisibility(View.VISIBLE);
            mTbDestroy.setChecked(true);
        } else {
            mFlDestroy.setVisibility(View.GONE);
        }
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        if (fragmentId == 31 || fragmentId == 33 || fragmentId == 32) {
            Fragment fragment = getFragmentFromReceiver(fragmentId);
            fTransaction.replace(mFlDestroy.getId(), fragment);
            fTransaction.commit();
        }
    }

    /**
     * Sets visibility directly from the flag and, unlike the click handler, does not touch the
     * toggle, so it can be called from inside switch_listener without re-entering it.
     */
    private void loadPinSetForm(boolean ischecked) {
        if (ischecked) {
            mFlPin.setVisibility(View.VISIBLE);
        } else {
            mFlPin.setVisibility(View.GONE);
        }
    }

    private void loadFakePinSet(boolean ischecked) {
        if (ischecked) {
            mFlFake.setVisibility(View.VISIBLE);
        } else {
            mFlFake.setVisibility(View.GONE);
        }
    }

    private void loadDestroyPinSet(boolean ischecked) {
        if (ischecked) {
            mFlDestroy.setVisibility(View.VISIBLE);
        } else {
            mFlDestroy.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled or disabled views
     */
    private void enableDisableView(View view, boolean enabled) {
        // Walks the view tree depth first, so every descendant gets the same enabled state as the
        // root.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Maps a toggle to its header layout by id and returns null for any other view, so callers
     * must pass one of the three toggles.
     */
    private LinearLayout getLinearFirstFromSwitch(ToggleButton mToggle) {
        LinearLayout linearLayout = null;
        if (mToggle.getId() == mTbPin.getId()) {
            linearLayout = mLlPin;
        } else if (mToggle.getId() == mTbFake.getId()) {
            linearLayout = mLlFake;
        } else if (mToggle.getId() == mTbDestroy.getId()) {
            linearLayout = mLlDestroy;
        }
        return linearLayout;
    }

    /**
     * Uses replace, so any fragment already in a frame is swapped out rather than stacked.
     */
    private void loadOnStartFragments(Fragment fragmentFirst, Fragment fragmentSecond, Fragment fragmentThird) {
        // Uses replace, so any fragment already in a frame is swapped out rather than stacked.
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction()
                .replace(mFlPin.getId(), fragmentFirst)
                .replace(mFlFake.getId(), fragmentSecond)
                .replace(mFlDestroy.getId(), fragmentThird);
        fTransaction.commit();
    }

    /**
     * Maps a toggle to its fragment frame, with the same null rule as the header lookup.
     */
    private FrameLayout getLinearSecondFromSwitch(ToggleButton swich) {
        FrameLayout frameLayout = null;
        if (swich.getId() == mTbPin.getId()) {
            frameLayout = mFlPin;
        } else if (swich.getId() == mTbFake.getId()) {
            frameLayout = mFlFake;
        } else if (swich.getId() == mTbDestroy.getId()) {
            frameLayout = mFlDestroy;
        }
        return frameLayout;
    }

    /**
     * Change background color and enabled/disabled views
     * Used when it is pressed buttons SWITCH
     */
    private void makeSwitchWork(ToggleButton swith, Boolean statusChacked) {
        // A checked row gets a shaded header and a tinted frame, with its own tint for destroy. An
        // unchecked row gets a white header and a grey frame, and the frame's whole subtree is
        // enabled or disabled to match.
        String text_color_1;
        String text_color_2;
        if (statusChacked) {
            text_color_1 = "#f0eff4";
        } else {
            text_color_1 = "#ffffff";
        }
        if (statusChacked) {
            text_color_2 = "#fdd9b6";
        } else {
            text_color_2 = "#f0eff4";
        }
        getLinearFirstFromSwitch(swith).setBackgroundColor(Color.parseColor(text_color_1));
        if (swith.getId() == mTbDestroy.getId()) {
            String color;
            if (statusChacked) {
                color = "#fbd4d4";
            } else {
                color = "#f0eff4";
            }
            getLinearSecondFromSwitch(swith).setBackgroundColor(Color.parseColor(color));
        } else {
            getLinearSecondFromSwitch(swith).setBackgroundColor(Color.parseColor(text_color_2));
        }
        enableDisableView(getLinearSecondFromSwitch(swith), statusChacked);
    }

    /**
     * Picks the frame for a fragment id: 1x pin, 2x fake pin, 3x destroy pin
     */
    private int getFrameId(int frId) {
        int frameId;
        // The branches are tested in order on the plain number. For example, 12 goes to the pin
        // frame, 23 is not below 21 but lies between 14 and 30 so goes to the fake frame, and 32
        // or 0 ends in the destroy frame.
        if (frId < 21) {
            frameId = mFlPin.getId();
        } else if (frId > 13 && frId < 31) {
            frameId = mFlFake.getId();
        } else if (frId < 32) {
            frameId = mFlDestroy.getId();
        } else {
            frameId = mFlDestroy.getId();
        }
        return frameId;
    }

    /**
     * Creates the fragment for the given id and updates the matching views
     */
    private Fragment getFragmentFromReceiver(int frId) {
        Fragment fragment;
        // Each branch tags the fragment with its id and adjusts that row's toggle and layout
        // before the caller commits. An unknown id returns an untagged set-pin fragment and
        // changes no views.
        if (frId == 11) {
            fragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) fragment).setIdentifier(11);
            setViewStateSetPin(mFlPin, mTbPin);
        } else if (frId == 13) {
            fragment = new OldPinFragment();
            ((OldPinFragment) fragment).setIdentifier(13);
            setViewStateOldPinFragment(mLlPin, mTbPin);
            enableDisableView(mFlPin, true);
        } else if (frId == 12) {
            fragment = new PinSuccessFragment();
            ((PinSuccessFragment) fragment).setIdentifier(12);
            setViewStateSuccessFragment(mLlPin, mTbPin);
        } else if (frId == 21) {
            fragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) fragment).setIdentifier(21);
            setViewStateSetPin(mFlFake, mTbFake);
        } else if (frId == 23) {
            fragment = new OldPinFragment();
            ((OldPinFragment) fragment).setIdentifier(23);
            setViewStateOldPinFragment(mLlFake, mTbFake);
        } else if (frId == 22) {
            fragment = new PinSuccessFragment();
            ((PinSuccessFragment) fragment).setIdentifier(22);
            setViewStateSuccessFragment(mLlFake, mTbFake);
        } else if (frId == 31) {
            fragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) fragment).setIdentifier(31);
            setViewStateSetPin(mFlDestroy, mTbDestroy);
        } else if (frId == 33) {
            fragment = new OldPinFragment();
            ((OldPinFragment) fragment).setIdentifier(33);
            setViewStateOldPinFragment(mLlDestroy, mTbDestroy);
        } else if (frId == 32) {
            fragment = new PinSuccessFragment();
            ((PinSuccessFragment) fragment).setIdentifier(32);
            setViewStateSuccessFragment(mLlDestroy, mTbDestroy);
        } else {
            fragment = new PinCodeSetPinFragment();
        }
        return fragment;
    }

    /**
     * Change the view when is opened {OldPin} Fragments
     */
    private void setViewStateOldPinFragment(LinearLayout layout, ToggleButton swich) {
        // An existing pin is shown checked and locked, so the toggle cannot be switched off by
        // tapping it.
        layout.setEnabled(true);
        swich.setChecked(true);
        swich.setClickable(false);
        swich.invalidate();
        layout.invalidate();
    }

    /**
     * Change the view when is opened {Success} Fragments
     */
    private void setViewStateSuccessFragment(LinearLayout layout, ToggleButton mToggle) {
        // After success the header is disabled and the toggle locked; the checked state is left
        // unchanged.
        layout.setEnabled(false);
        layout.invalidate();
        mToggle.setClickable(false);
        mToggle.invalidate();
    }

    /**
     * Change the view when is opened {SetPin} Fragments
     */
    private void setViewStateSetPin(FrameLayout layout, ToggleButton swich) {
        // The toggle is reset to off and made tappable again. The frame is then coloured and
        // disabled from that off state, and setChecked re-runs switch_listener if the toggle was
        // on.
        swich.setClickable(true);
        swich.setChecked(false);
        makeSwitchWork(swich, swich.isChecked());
        enableDisableView(layout, swich.isChecked());
    }

    /**
     * Called to load fragments when the user is entering the PinCodeSetting Activity
     */
    private void checkPinStatatesOnstart(boolean pin, boolean fake, boolean destroy) {
        Fragment firstFragment;
        Fragment secondFragment;
        Fragment thirdFragment;

        // Each row gets a set-pin fragment when its flag is off, or an old-pin fragment with a
        // locked toggle when it is on. The fake row is enabled only with pin on, and the destroy
        // row only with pin and fake both on. For example, pin off and fake on gives the fake row
        // an old-pin fragment with FIELD_ENABLE_ARG false and an unchecked, locked toggle.
        if (!pin) {
            firstFragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) firstFragment).setIdentifier(11);
            mTbPin.setClickable(true);
        } else {
            firstFragment = new OldPinFragment();
            ((OldPinFragment) firstFragment).setIdentifier(13);
            makeSwitchWork(mTbPin, pin);
            mTbPin.setChecked(pin);
            mTbPin.setClickable(false);
        }
        if (!fake) {
            secondFragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) secondFragment).setIdentifier(21);
            mTbFake.setClickable(true);
        } else {
            secondFragment = new OldPinFragment();
            ((OldPinFragment) secondFragment).setIdentifier(23);
            Bundle bundle = new Bundle();
            if (pin) {
                makeSwitchWork(mTbFake, pin);
                mTbFake.setChecked(fake);
                mTbFake.setClickable(false);
                bundle.putBoolean(OldPinFragment.FIELD_ENABLE_ARG, true);
            } else {
                makeSwitchWork(mTbFake, false);
                bundle.putBoolean(OldPinFragment.FIELD_ENABLE_ARG, false);
                mTbFake.setChecked(false);
                mTbFake.setClickable(false);
            }
            secondFragment.setArguments(bundle);

        }

        if (!destroy) {
            thirdFragment = new PinCodeSetPinFragment();
            ((PinCodeSetPinFragment) thirdFragment).setIdentifier(31);
            mTbDestroy.setClickable(true);

        } else {
            thirdFragment = new OldPinFragment();
            Bundle bundle = new Bundle();
            ((OldPinFragment) thirdFragment).setIdentifier(33);
            if (pin && fake) {
                makeSwitchWork(mTbDestroy, pin);
                bundle.putBoolean(OldPinFragment.FIELD_ENABLE_ARG, true);
                mTbDestroy.setChecked(destroy);
                mTbDestroy.setClickable(false);
            } else {
                makeSwitchWork(mTbDestroy, false);
                bundle.putBoolean(OldPinFragment.FIELD_ENABLE_ARG, false);
                mTbDestroy.setChecked(false);
                mTbDestroy.setClickable(false);
            }
            thirdFragment.setArguments(bundle);


        }
        // All three frames are filled in one transaction, after the toggles are set.
        loadOnStartFragments(firstFragment, secondFragment, thirdFragment);
    }

    /**
     * The handler is built around the response class name, and it registers through the same
     * helper, using the handler's own intent filter.
     */
    private void createPinSetBroadcast() {
        brPinSet = new BaseHandler(ChangeSecurityResponse.class.toString()) {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The server answer arrives as a string extra and is parsed into a response before
                // its parameters are read.
                ChangeSecurityResponse response = ChangeSecurityResponse.fromStringPattern(intent.getStringExtra("answerFromServer"));

                Log.d(TAG, "Position=" + response.getParametr(2) + " Status=" + response.getParametr(1));
            }
        };
        registerAppReceiver(brPinSet, brPinSet.getIntentFilter());
    }


    @Override
    protected void onDestroy() {
        // fragmentChangeReceiver is always registered in onCreate, so it is unregistered without a
        // check; brPinSet is guarded.
        unregisterReceiver(fragmentChangeReceiver);
        if (brPinSet != null) {
            unregisterReceiver(brPinSet);
        }
        super.onDestroy();
    }

    @OnClick({R.id.mLlPin, R.id.mLlFake, R.id.mLlDestroy, R.id.mBack})
    public void onShow(View view) {
        // All four bound clickable views end up here. The rows toggle their frames and the back
        // button defers to the normal back handling.
        switch (view.getId()) {
            case R.id.mLlPin:
                loadPinSetForm();
                break;
            case R.id.mLlFake:
                loadFakePinSet();
                break;
            case R.id.mLlDestroy:
                loadDestroyPinSet();
                break;
            case R.id.mBack:
                onBackPressed();
                break;
        }
    }
}
