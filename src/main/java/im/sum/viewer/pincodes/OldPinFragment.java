/*
 * A fragment where the user re-enters an existing PIN: the app PIN, fake PIN or destroy PIN,
 * chosen by the identifier 13, 23 or 33. Once the typed length reaches PIN_LENGTH, the entry is
 * compared with the stored PIN and a valid or invalid icon is shown. Pressing Done with a matching
 * entry sends a broadcast to the pin-code screen and a SetSecurityRequest that disables that PIN.
 * The local account is changed at once and restored if the server reports an error. setIdentifier
 * must be called before the view is created, because onCreateView reads the identifier to pick the
 * information text.
 */
package im.sum.viewer.pincodes;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.data_types.api.security.SetSecurityRequest;
import im.sum.data_types.api.security.SetSecurityResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class OldPinFragment extends Fragment {
    EditText etOldPin;
    ImageView ivOldPin;
    /**
     * 13 selects the app PIN, 23 the fake PIN and 33 the destroy PIN. Any other value gives an
     * empty stored PIN, no PinType and no information text.
     */
    int identifier;
    private TextView mTvInformation;
    /**
     * Argument key read in onCreate. When the argument is missing the field stays enabled.
     */
    public static String FIELD_ENABLE_ARG = "field_arg";

    /**
     * Applied to the PIN field as the last step of onCreateView.
     */
    public boolean fieldState = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            fieldState = getArguments().getBoolean(FIELD_ENABLE_ARG, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_old_pin, null);

        animationShow(view);
        etOldPin = view.findViewById(R.id.et_old_pin);
        ivOldPin = view.findViewById(R.id.iv_old_pin);
        mTvInformation = view.findViewById(R.id.tv_old_pin_info);

        etOldPin.setOnFocusChangeListener(editTextFocusListener);
        // Uses identifier, so an identifier set after this point leaves the layout's default text.
        mDisplayInformText();
        etOldPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shorter input does not hide the icon, so after deleting a digit the previous
                // valid or invalid mark stays visible.
                if (etOldPin.getText().length() >= PinCodeSetPinFragment.PIN_LENGTH) {

                    if (etOldPin.getText().toString().equals(getPinFromDatastore(identifier))) {
                        ivOldPin.setVisibility(View.VISIBLE);
                        ivOldPin.setImageResource(R.drawable.ic_state_valid);
                    } else {
                        ivOldPin.setVisibility(View.VISIBLE);
                        ivOldPin.setImageResource(R.drawable.ic_state_invalid);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etOldPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard and cursor are hidden for every editor action, before the action id
                // is checked.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etOldPin.getWindowToken(), 0);
                etOldPin.setCursorVisible(false);

                // Done returns false and a wrong PIN does nothing more. Any other action returns
                // true and is consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Correct old PIN: notify the pin-code screen and disable this PIN on the server
                    if (etOldPin.getText().toString().equals(getPinFromDatastore(identifier))) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("im.sum.viewer.pincode.receiver");
                        // The extra is the identifier minus 2, for example 23 gives 21.
                        resultIntent.putExtra("fragment", identifier - 2);
                        SUMApplication.app().sendBroadcast(resultIntent);

                        createPinRequest(getFragmentPinState(identifier));
                    }
                } else {
                    handled = true;
                }
                return handled;
            }
        });
        etOldPin.setEnabled(fieldState);
        return view;
    }

    void setIdentifier(int content) {
        identifier = content;
    }

    /**
     * On focus it shows the keyboard and sets the Done action. If the field still holds the
     * placeholder text, it clears it and switches to numeric password input so the digits are
     * masked.
     */
    View.OnFocusChangeListener editTextFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                EditText eText = (EditText) v;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(eText, InputMethodManager.SHOW_IMPLICIT);
                eText.setImeOptions(EditorInfo.IME_ACTION_DONE); // Will show "Done" text instead of "Next" or "Go"
                if (eText.getText().toString().contentEquals(getResources().getString(R.string.old_pin_placeholder))) {
                    eText.setText("");
                    eText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    eText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }
        }
    };
    /**
     * Fades the view from transparent to opaque over 500 ms and sets it to VISIBLE when the
     * animation ends.
     */
    void animationShow(final View view) {
        AlphaAnimation fade_in = new AlphaAnimation(0.0f, 1.0f);
        fade_in.setDuration(500);
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);

            }
        });
        view.startAnimation(fade_in);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Reads the stored PIN for the given identifier from the current account. Identifiers other
     * than 13, 23 and 33 return the empty string.
     */
    private String getPinFromDatastore(int fragmentType) {
        String string = "";
        if (fragmentType == 13)
            string = getAccount().getAppPinCode();
        if (fragmentType == 23) string = getAccount().getAppFakePin();
        if (fragmentType == 33) string = getAccount().getAppDestroyPin();
        return string;
    }

    private void mDisplayInformText() {
        int currentFragment = identifier;
        Log.d("PIN", "fragment");
        if (currentFragment == 13) {
            mTvInformation.setText(R.string.old_pin_enter_app);
        } else if (currentFragment == 23) {
            mTvInformation.setText(R.string.old_pin_enter_fake);
        } else if (currentFragment == 33) {
            mTvInformation.setText(R.string.old_pin_enter_destroy);
        }
    }

    private Account getAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private void createPinRequest(final PinType position) {
        final Account account = getAccount();
        // The current account's server public key is passed to CryptoParameters as its JSON public
        // key.
        String sessionKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().get();

        CryptoParameters cp = new CryptoParameters();
        cp
                .setPublicJSONKey(sessionKey);
        // Only the enable flag of the chosen PIN type is set on this option.
        final SecurityOption security = new SecurityOption();
        // The local account is reset to disabled with PIN "0000" before the request is sent; an
        // error from the server puts the earlier values back. A null type matches no branch and
        // sends the request with nothing changed.
        final boolean appPinStatus = account.isAppPinCodeStatus();
        // The previous values are kept in final locals so the onError callback can put them back.
        final String appPin = account.getAppPinCode();
        final boolean fakePinStatus = account.isAppFakePinStatus();
        final String fakePin = account.getAppFakePin();
        final boolean destroyPinStatus = account.isAppDestroyPinStatus();
        final String destroyPin = account.getAppDestroyPin();
        // The three checks are separate ifs, but a PinType equals at most one of them, so only one
        // PIN is changed.
        if (position == PinType.APP_PIN) {
            security.setAccessPinEnable(false);
            account.setAppPinCodeStatus(false);
            account.setAppPinCode("0000");
        }
        if (position == PinType.FAKE_PIN) {
            security.setFakePinEnable(false);
            account.setAppFakePinStatus(false);
            account.setAppFakePin("0000");
        }
        if (position == PinType.DESTROY_PIN) {
            security.setDestroyPinEnable(false);
            account.setAppDestroyPinStatus(false);
            account.setAppDestroyPin("0000");
        }

        SetSecurityRequest setRequest = new SetSecurityRequest(security, cp);
        // A success response is only logged, because the account was already updated before
        // sending.
        setRequest.setCallBack(new AbstractInvoker<SetSecurityResponse>() {
            @Override
            public void onSuccess(SetSecurityResponse response) {
                Log.d("PinCodeS", response.toString());
            }

            @Override
            public void onError(SetSecurityResponse response) {
                Log.d("PinCodeS", response.toString());
                if (position == PinType.APP_PIN) {
                    account.setAppPinCodeStatus(appPinStatus);
                    account.setAppPinCode(appPin);
                }
                if (position == PinType.FAKE_PIN) {
                    account.setAppFakePinStatus(fakePinStatus);
                    account.setAppFakePin(fakePin);
                }
                if (position == PinType.DESTROY_PIN) {
                    account.setAppDestroyPinStatus(destroyPinStatus);
                    account.setAppDestroyPin(destroyPin);
                }
                // getString needs an attached fragment, so the toast is skipped if the user has
                // already left this screen. The account is restored either way.
                if(isAdded()){
                    SToast.showFast(getString(R.string.old_pin_server_error));
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d("PinCodeS", "onResponseTimeOut");
                // On a timeout the same request is sent again on the account's auth client.
                request.execute(account.getConnections().getAuthClient());
            }

        });

        setRequest.execute(account.getConnections().getAuthClient());
    }

    /**
     * Maps 13, 23 and 33 to the app, fake and destroy PinType. Any other value gives null, which
     * createPinRequest sends without changing anything.
     */
    private PinType getFragmentPinState(int identifier) {
        return (identifier == 13) ? PinType.APP_PIN : (identifier == 23) ? PinType.FAKE_PIN : (identifier == 33) ? PinType.DESTROY_PIN : null;
    }

}
