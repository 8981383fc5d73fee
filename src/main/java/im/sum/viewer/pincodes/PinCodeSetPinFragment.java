/*
 * Collects a new PIN in one field and its confirmation in a second, for the kind of PIN chosen by
 * identifier: 11 is the app PIN, 21 the fake PIN and 31 the destroy PIN. As each field changes,
 * text watchers check the length, check that the PIN differs from the other two PINs stored on the
 * current account, and check that the two fields match, updating the success or error icons. When
 * the done action fires on the confirmation field with both checks passed, the fragment broadcasts
 * the next step, sends a SetSecurityRequest to the server and writes the PIN to the account.
 * setIdentifier must be called before the view is created, because the informational text and
 * every uniqueness check read identifier.
 */
package im.sum.viewer.pincodes;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.data_types.api.security.SetSecurityRequest;
import im.sum.data_types.api.security.SetSecurityResponse;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.R;
import im.sum.viewer.SToast;

public class PinCodeSetPinFragment extends Fragment {
    private static final String TAG = PinCodeSetPinFragment.class.getCanonicalName();
    /**
     * Minimum accepted PIN length. Longer input also passes, so "12345" is accepted just as "1234"
     * is.
     */
    public static int PIN_LENGTH = 4;

    /**
     * Expected values are 11, 21 or 31. Any other value maps to state 0, which leaves the
     * information text unset and makes isPinCodeUnique return false for every input.
     */
    int identifier;
    private EditText etPinCode;
    private EditText etPinCodeVerify;
    ImageView ivPinCode;
    ImageView ivPinCodeVerify;

    Typeface messagemFont;

    /**
     * Updated by the text watchers and read together in the confirmation field's editor action,
     * which submits only when both are true.
     */
    boolean isPinCorrect;
    boolean isVerifyCorrect;
    /**
     * Set to true only after a PIN has been broadcast, sent and stored.
     */
    boolean isDonePressed;

    private TextView mTvInformation;

    void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_pin, null);
        etPinCode = (EditText) v.findViewById(R.id.etPinCode);
        etPinCodeVerify = (EditText) v.findViewById(R.id.etPinCodeVerify);

        ivPinCode = (ImageView) v.findViewById(R.id.iv_pin);
        ivPinCodeVerify = (ImageView) v.findViewById(R.id.iv_pin2);

        // The font is loaded from assets each time the view is created and is applied to both
        // fields below.
        messagemFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica_normal.otf");
        mTvInformation = (TextView) v.findViewById(R.id.tvInformPin);
        // Must run after mTvInformation is assigned and relies on identifier already being set.
        mDisplayInformText();

        // Both fields share the focus listener, but each field gets a different touch listener.
        etPinCode.setOnFocusChangeListener(editTextFokusLsitener);
        etPinCode.setOnTouchListener(editTextTouchListener);
        etPinCodeVerify.setOnFocusChangeListener(editTextFokusLsitener);
        etPinCodeVerify.setOnTouchListener(onTouchListenerPin);
        etPinCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        etPinCodeVerify.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        etPinCode.setTypeface(messagemFont);
        etPinCodeVerify.setTypeface(messagemFont);

        etPinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The non-uniqueness case also shows a toast from checkForUnique, so each
                // keystroke on a duplicate PIN of full length can show one.
                if (s.length() >= PIN_LENGTH && isPinCodeUnique(s.toString())) {
                    isPinCorrect = true;
                    Log.d("PinCodeSetPinFragment", "is equels");
                    ivPinCode.setVisibility(View.VISIBLE);
                    ivPinCode.setImageResource(R.drawable.success);
                    // Re-checks the confirmation field so that editing the first PIN after
                    // confirming it clears the match state.
                    checkEtPinVerify();
                } else {
                    isPinCorrect = false;
                    ivPinCode.setVisibility(View.VISIBLE);
                    ivPinCode.setImageResource(R.drawable.error);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPinCodeVerify.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Below PIN_LENGTH, or on a clash with another stored PIN, the confirmation is
                // marked wrong even if it equals the first field.
                if (etPinCodeVerify.getText().length() >= PIN_LENGTH && isPinCodeUnique(s.toString())) {
                    checkEtPinVerify();
                } else {
                    Log.d(TAG, "PINCODE 2");
                    isVerifyCorrect = false;
                    ivPinCodeVerify.setVisibility(View.VISIBLE);
                    ivPinCodeVerify.setImageResource(R.drawable.error);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returning true consumes the Next action, so focus stays on the first field while
                // the PIN is too short or not unique. Returning false lets the default handling
                // run after focus moves to the confirmation field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (v.getText().length() >= PIN_LENGTH && isPinCodeUnique(v.getText().toString())) {
                        etPinCodeVerify.requestFocus();
                        Log.d("PenCodeSetPinFragment", "Bool=higher");
                    } else {
                        Log.d("PenCodeSetPinFragment", "Bool less");
                        etPinCode.requestFocus();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        etPinCodeVerify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                Log.d(TAG, "EDITOR ECTION");
                // The cursor is hidden on every editor action, including rejected ones.
                etPinCodeVerify.setCursorVisible(false);
                // The uniqueness check runs again here on the confirmed text, so a duplicate also
                // triggers its toast at this point.
                if (isPinCorrect && isVerifyCorrect && isPinCodeUnique(etPinCodeVerify.getText().toString())) {
                    Log.d(TAG, "ALL GOOD THINGS");
                    Intent intent = new Intent();
                    intent.setAction("im.sum.viewer.pincode.receiver");
                    // The receiver gets identifier + 1, for example 12 after the app PIN (11).
                    intent.putExtra("fragment", identifier + 1);
                    SUMApplication.app().sendBroadcast(intent);
                    // The server request is asynchronous, and the local store on the next line
                    // does not wait for its result.
                    createPinRequest(etPinCodeVerify.getText().toString(), getFragmentPinValue(identifier));
                    setPinFromDatastore(identifier, etPinCodeVerify.getText().toString());
                    isDonePressed = true;
                } else {
                    Log.d(TAG, "ALL BAD THINGS");
                    handled = true;
                }
                return handled;
            }
        });
        // Disables every view in the inflated layout and clears focus, so the fields start
        // non-editable.
        enableDisableView(v, false);

        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
        return v;
    }

    private void mDisplayInformText() {
        // Maps identifier to 20, 22 or 24 and picks the matching explanatory string. Other values
        // leave the text view unchanged.
        int currentFragment = getFragmentPinState(identifier);
        Log.d("PIN", "fragment");
        if (currentFragment == 20) {
            mTvInformation.setText(R.string.inform_for_first_pin);
        } else if (currentFragment == 22) {
            mTvInformation.setText(R.string.inform_for_second_pin);
        } else if (currentFragment == 24) {
            mTvInformation.setText(R.string.inform_for_third_pin);
        }
    }

    /**
     * Each kind is compared with the other two stored PINs. For example, the app PIN (state 20)
     * must differ from the fake PIN and the destroy PIN.
     */
    private boolean isPinCodeUnique(String pincode) {
        boolean isUnique = false;
        int currentFragment = getFragmentPinState(identifier);
        Log.d("PIN", "fragment");
        String appPin = getCurrentAccount().getAppPinCode();
        String fakePin = getCurrentAccount().getAppFakePin();
        String destroyPin = getCurrentAccount().getAppDestroyPin();
        if (currentFragment == 20) {
            isUnique = checkForUnique(pincode, fakePin, destroyPin);
        } else if (currentFragment == 22) {
            isUnique = checkForUnique(pincode, appPin, destroyPin);
        } else if (currentFragment == 24) {
            isUnique = checkForUnique(pincode, fakePin, appPin);
        }
        return isUnique;
    }

    private boolean checkForUnique(String pincode, String recondPin, String lastPin) {
        // String.equals returns false for null, so a PIN that was never set never counts as a
        // clash.
        if (pincode.equals(recondPin) || pincode.equals(lastPin)) {
            // The toast is shown on every failed check, whichever caller triggered it.
            SToast.showFast(getResources().getString(R.string.pins_cant_be_same));
            return false;
        } else {
            // if everithing correct and unique
            return true;
        }
    }

    /**
     * position may be null for an unknown identifier. In that case no PIN field is set on the
     * SecurityOption, but the request is still sent.
     */
    private void createPinRequest(final String newData,PinType position) {
        final Account account = getCurrentAccount();
        // The server public key is passed in CryptoParameters with the request. Without it,
        // nothing is sent and only a toast is shown.
        Optional<String> optionalKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (optionalKey.isPresent()) {
            String sessionKey = optionalKey.get();
            CryptoParameters cp = new CryptoParameters();
            cp.setPublicJSONKey(sessionKey);
            SecurityOption security = new SecurityOption();
            if (position == PinType.APP_PIN) {
                security.setAccessPin(newData);
                security.setAccessPinEnable(true);
            }
            if (position == PinType.FAKE_PIN) {
                security.setFakePin(newData);
                security.setFakePinEnable(true);
            }
            if (position == PinType.DESTROY_PIN) {
                security.setDestroyPin(newData);
                security.setDestroyPinEnable(true);
            }
            final SetSecurityRequest setRequest = new SetSecurityRequest(security, cp);
            setRequest.setCallBack(new AbstractInvoker<SetSecurityResponse>() {
                @Override
                public void onSuccess(SetSecurityResponse response) {
                    Log.d(TAG, "onSuccess");

                }

                @Override
                public void onError(SetSecurityResponse response) {
                    Log.d(TAG, "onError");
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.unknown_error));
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d(TAG, "onResponseTimeOut");
                    // Re-sends the same request on the auth client every time it times out.
                    request.execute(account.getConnections().getAuthClient());
                }
            });
            setRequest.execute(account.getConnections().getAuthClient());
        } else {
            SToast.show(getString(R.string.empty_public_key));
        }
    }

    private PinType getFragmentPinValue(int pos) {
        // Maps 11, 21 and 31 to APP_PIN, FAKE_PIN and DESTROY_PIN, and any other value to null.
        return pos == 11 ? PinType.APP_PIN : pos == 21 ? PinType.FAKE_PIN : pos == 31 ? PinType.DESTROY_PIN : null;
    }

    private int getFragmentPinState(int current) {
        // Maps 11 to 20, 21 to 22, 31 to 24 and anything else to 0. These states are compared in
        // mDisplayInformText and isPinCodeUnique.
        return current == 11 ? 20
                : current == 21 ? 22
                : current == 31 ? 24 : 0;
    }

    private void checkEtPinVerify() {
        // A plain string comparison of the current texts of both fields. Two empty fields also
        // compare as equal.
        if (etPinCode.getText().toString().equals(etPinCodeVerify.getText().toString())) {
            isVerifyCorrect = true;
            ivPinCodeVerify.setVisibility(View.VISIBLE);
            ivPinCodeVerify.setImageResource(R.drawable.success);
            Log.d(TAG, "PINCODE 1");
        } else {
            isVerifyCorrect = false;
            ivPinCodeVerify.setVisibility(View.VISIBLE);
            ivPinCodeVerify.setImageResource(R.drawable.error);
            Log.d(TAG, "PINCODE 3");
        }
    }

    View.OnFocusChangeListener editTextFokusLsitener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Whichever field gains focus, the confirmation field's IME action is set back to
                // Done.
                etPinCodeVerify.setImeOptions(EditorInfo.IME_ACTION_DONE);
                eraseTextFirstTouchLoginEditText(v);
                if (v.getId() == etPinCode.getId()) {
                    etPinCode.setHint("");
                } else if (v.getId() == etPinCodeVerify.getId()) {
                    etPinCodeVerify.setHint("");
                }
                return;
            } else {
                if (v.getId() == etPinCode.getId()) {
                    etPinCode.setHint(R.string.enter_a_pincode);
                } else if (v.getId() == etPinCodeVerify.getId()) {
                    etPinCodeVerify.setHint(R.string.verify);
                }
            }
        }
    };

    /**
     * Assumes v1 is an EditText. It requests the soft keyboard, and clears the text only when the
     * field literally contains one of the hint strings, then restores the numeric password input
     * type and the field's IME action.
     */
    public void eraseTextFirstTouchLoginEditText(View v1) {
        EditText eText = (EditText) v1;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(eText, InputMethodManager.SHOW_IMPLICIT);

        // Compares against both hint strings regardless of which field is passed in.
        if (eText.getText().toString().contentEquals(getResources().getString(R.string.enter_a_pincode))
                || eText.getText().toString().contentEquals(getResources().getString(R.string.verify))) {
            eText.setText("");
            eText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
            if (eText.getId() == etPinCode.getId()) {
                etPinCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            if (eText.getId() == etPinCodeVerify.getId()) {
                etPinCodeVerify.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener editTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on finger release. Returning false lets the EditText still handle the
            // touch for focus and cursor placement.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                eraseTextFirstTouchLoginEditText(v);
                etPinCode.setHint("");
            }
            return false;
        }
    };

    /**
     * Attached only to the confirmation field. It clears the hint on every touch event, not just
     * on release, and does not consume the event.
     */
    private View.OnTouchListener onTouchListenerPin = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v.getId() == etPinCode.getId()) {
                etPinCode.setHint("");

            } else if (v.getId() == etPinCodeVerify.getId()) {
                etPinCodeVerify.setHint("");
            }
            return false;
        }
    };

    /**
     * Stores the PIN and sets its enabled status on the current account. Identifiers other than
     * 11, 21 and 31 store nothing.
     */
    private void setPinFromDatastore(int fragmentType, String pin) {
        Log.d(TAG, "setPinFromDatastore:" + fragmentType);
        if (fragmentType == 11) {
            getAccount().setAppPinCode(pin);
            getAccount().setAppPinCodeStatus(true);
        }
        if (fragmentType == 21) {
            getAccount().setAppFakePin(pin);
            getAccount().setAppFakePinStatus(true);
        }
        if (fragmentType == 31) {
            getAccount().setAppDestroyPin(pin);
            getAccount().setAppDestroyPinStatus(true);
        }
    }

    private Account getAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Disables/enables all views recursively
     *
     * @param view       The root view to disable/enable
     * @param setEnabled Disables when false, enables when true
     */
    private void enableDisableView(View view, boolean setEnabled) {
        view.setEnabled(setEnabled);
        // Clearing focus on every view in the tree also drops focus from whichever field held it.
        view.clearFocus();
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int idx = 0; idx < parent.getChildCount(); idx++) {
                enableDisableView(parent.getChildAt(idx), setEnabled);
            }
        }
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
