/*
 * Lets the user enter a passphrase twice and, when both entries match and are at least five
 * characters long, derives the account's key material from the login plus the passphrase and
 * registers the public key with the server. A button tap shows a progress dialog and calls
 * sendKeyRequest. That method checks the fields, updates the status icons and informer text, then
 * sends a GetCheck request. A successful GetCheck value is signed and sent in a SetKeyRequest by
 * sendSetKeyRequest. The dialog is built in onActivityCreated and the views in onCreateView; the
 * shared state is those view references, the current Account and two static flags on MainActivity.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.api.auth.crypto.GetCheck;
import im.sum.data_types.api.auth.crypto.GetCheckResponse;
import im.sum.data_types.api.auth.crypto.SetKeyRequest;
import im.sum.data_types.api.auth.crypto.SetKeyResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

import org.joda.time.DateTime;

public class KeySetBottomFragment extends Fragment {
    /**
     * Minimum passphrase length in characters; both fields are checked against it, so a
     * four-character entry is rejected as too short.
     */
    private final int PASSPHRASE_LENGTH = 5;
    /**
     * Progress dialog shown while the GetCheck and SetKey requests run; it is null until
     * onActivityCreated, which showDialog and dismissDialog guard against.
     */
    private Dialog mDialog;
    private View view;
    private Button btnKeySet;
    private EditText mTvPassphraseUp;
    private EditText mTvPassphraseDown;
    private ImageView ivFirstField;
    private ImageView ivSecondField;
    private ImageView mIvInformer;
    private TextView mTvInformer;
    /**
     * Current account, captured in onCreateView; sendSetKeyRequest reads its crypt params and
     * connections.
     */
    private Account account;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*Progress Dialog setup*/
        mDialog = new Dialog(getActivity());
        // The title feature is requested before setContentView, as Android requires for window
        // features.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.progress_item_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; every child view is looked up once here and kept in fields
        // for the message helpers below.
        view = inflater.inflate(R.layout.fr_settings_keysetup_keysetup_bot, null);
        btnKeySet = (Button) view.findViewById(R.id.btnKeySet);
        mTvPassphraseUp = (EditText) view.findViewById(R.id.tvPassphraseUp);
        mTvPassphraseDown = (EditText) view.findViewById(R.id.tvPassphraseDown);
        ivFirstField = (ImageView) view.findViewById(R.id.ivFirstField);
        ivSecondField = (ImageView) view.findViewById(R.id.ivSecondField);
        mIvInformer = (ImageView) view.findViewById(R.id.ivInformerColor);
        mTvInformer = (TextView) view.findViewById(R.id.tvAlertMessage);
        // Both fields mask their text as passwords.
        mTvPassphraseUp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mTvPassphraseDown.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Only the first field gets the editor listener, which moves focus to the second field on
        // Next.
        mTvPassphraseUp.setOnEditorActionListener(onEditorListener);
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        btnKeySet.setOnClickListener(btnKeySetClickHandler);
        // Keeps the soft keyboard hidden when the screen opens; the informer then starts with the
        // enter-PIN prompt.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mDisplayAlertMessage();
        return view;
    }

    /**
     * Sets the informer to its neutral prompt state: hint text, muted colour and key icon.
     */
    private void mDisplayAlertMessage() {
        mTvInformer.setText(R.string.message_enter_pin);
        mTvInformer.setTextColor(getActivity().getResources().getColor(R.color.time_in_message_list));
        mIvInformer.setImageResource(R.drawable.ic_status_nekey_8dp);
    }

    /**
     * Marks both fields with a cross and shows the mismatch message in red; it is used when both
     * entries are long enough but differ.
     */
    private void mIncorrectKeyMessage() {
        ivFirstField.setImageResource(R.drawable.ic_input_cross);
        ivSecondField.setImageResource(R.drawable.ic_input_cross);
        ivFirstField.setVisibility(View.VISIBLE);
        ivSecondField.setVisibility(View.VISIBLE);
        mTvInformer.setText(R.string.message_pin_incorrect);
        mTvInformer.setTextColor(getActivity().getResources().getColor(R.color.sum_red));
        mIvInformer.setImageResource(R.drawable.ic_status_failmessage_8dp);
    }

    /**
     * Shows the accepted message, guarded against a detached fragment or views not yet created.
     */
    private void mCorrectKeyMessage() {
        if(getActivity() != null && mTvInformer != null){
            mTvInformer.setText(R.string.message_pin_accepted);
            mTvInformer.setTextColor(SUMApplication.app().getResources().getColor(R.color.time_in_message_list));
            mIvInformer.setImageResource(R.drawable.ic_status_nekey_success_8dp);
        }
    }

    /**
     * Marks each field on its own: a cross when it is shorter than PASSPHRASE_LENGTH, a check
     * otherwise. With 'abc' and 'abcdef', the first gets a cross and the second a check, while the
     * informer shows the too-short message in either case.
     */
    private void mLessKeyMessage(String passphraseU, String passphraseD) {
        if (passphraseU.length() < PASSPHRASE_LENGTH) {
            Log.d(TAG, "101");
            ivFirstField.setImageResource(R.drawable.ic_input_cross);
            ivFirstField.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "105");
            ivFirstField.setImageResource(R.drawable.ic_input_correct);
            ivFirstField.setVisibility(View.VISIBLE);
        }
        if (passphraseD.length() < PASSPHRASE_LENGTH) {
            ivSecondField.setImageResource(R.drawable.ic_input_cross);
            ivSecondField.setVisibility(View.VISIBLE);
            Log.d(TAG, "113");
        } else  {
            Log.d(TAG, "115");
            ivSecondField.setImageResource(R.drawable.ic_input_correct);
            ivSecondField.setVisibility(View.VISIBLE);
        }
        mTvInformer.setText(R.string.message_pin_short);
        mTvInformer.setTextColor(getActivity().getResources().getColor(R.color.time_in_message_list));
        mIvInformer.setImageResource(R.drawable.ic_status_failmessage_8dp);

    }

    /**
     * Returns false so the default editor action handling still runs after focus moves.
     */
    TextView.OnEditorActionListener onEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) mTvPassphraseDown.requestFocus(0);
            return false;
        }
    };

    private String TAG = KeySetBottomFragment.class.getCanonicalName();
    /**
     * Shows the progress dialog before any checks; sendKeyRequest dismisses it itself when the
     * checks fail or there is no connection.
     */
    View.OnClickListener btnKeySetClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog();
            sendKeyRequest();
        }
    };

    /**
     * Passes only when the two entries are equal and the second is at least PASSPHRASE_LENGTH
     * long; because they are equal, this also bounds the first.
     */
    private void sendKeyRequest() {
        String passphraseUp = mTvPassphraseUp.getText().toString();
        String passphraseDown = mTvPassphraseDown.getText().toString();
        if (passphraseUp.equals(mTvPassphraseDown.getText().toString()) && passphraseDown.length() >= PASSPHRASE_LENGTH) {
            // Stores the passphrase first, because the key generation below reads it back from the
            // crypt params.
            account.getCryptParams().setPassPhrase(passphraseUp);
            mCorrectKeyMessage();
            ivFirstField.setImageResource(R.drawable.ic_input_correct);
            ivSecondField.setImageResource(R.drawable.ic_input_correct);
            ivFirstField.setVisibility(View.VISIBLE);
            ivSecondField.setVisibility(View.VISIBLE);
            // Re-reads the current account; keys are generated from the login joined to the
            // passphrase, so login 'bob' and passphrase 'apple1' give 'bobapple1'.
            Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
            String loginPassPhrase = account.getLogin();
            loginPassPhrase += account.getCryptParams().getPassPhrase();
            account.getCryptParams().generate(loginPassPhrase);

            Log.d("Security using", "GenerateCryptoParamsHandler: " + account.getCryptParams().getPublicJSONKey());

            // Turns the key-set and crypto-mode flags on app-wide, and crypto mode for the open
            // conversation's opponent if there is one, before the server has answered.
            MainActivity.isKeySet = true;
            MainActivity.isCryptoModeEnabled = true;

            if (account.getOpponents().getCurrentOpponent() != null) {
                account.getOpponents().getCurrentOpponent().setCryptoModeEnabled(true);
            }

            // GetCheck fetches a server value, which sendSetKeyRequest signs with the new keys and
            // sends along with the public key.
            GetCheck request = new GetCheck();
            request.setCallBack(new AbstractInvoker<GetCheckResponse>() {
                @Override
                public void onBackground(GetCheckResponse response) {
                    Log.d(TAG, "GetCheck response:[" + response.toString() + "]");
                    // On success the value is passed on; on an 'Invalid Session' comment the
                    // background thread only waits two seconds and sends nothing further.
                    if (response.isSuccess()) {
                        sendSetKeyRequest(response.getValue());
                    } else if ("Invalid Session".equals(response.getComment())) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(GetCheckResponse response) {
                    // An 'Invalid Session' error reruns the whole flow, re-reading the fields and
                    // regenerating the keys; other errors are ignored here.
                    if ("Invalid Session".equals(response.getComment())) {
                        sendKeyRequest();
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d(TAG, "GetCheck request:[onResponseTimeOut]");
                    // A timeout ends the attempt; the user can tap the button again.
                    dismissDialog();
                    SToast.showFast(SUMApplication.app().getResources().getString(R.string.error_no_internet));
                }
            });
            // Connectivity is checked only before the send.
            if (InternetUtils.isInternetAvailable(SUMApplication.app())) {
                Log.d(TAG, "GetCheck request:[" + request.toString() + "]");
                // Sent on the account's auth client; the callbacks above continue the flow.
                request.execute(account.getConnections().getAuthClient());
            } else {
                dismissDialog();
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.error_no_internet));
            }
        } else {
            dismissDialog();
            handlerPassphraseError(passphraseUp, passphraseDown);
        }
    }

    /**
     * Chooses which error to show: a length problem in either field wins over a mismatch, so 'abc'
     * against 'abd' reports too short. Equal entries that are long enough never reach here.
     */
    private void handlerPassphraseError(String passphraseUp, String passphraseDown) {
        if (passphraseUp.length() < PASSPHRASE_LENGTH | !(passphraseDown.length() >= PASSPHRASE_LENGTH)) {
            mLessKeyMessage(passphraseUp, passphraseDown);
        } else if (!passphraseDown.equals(passphraseUp)) {
            mIncorrectKeyMessage();
        }
    }

    /**
     * Sends the public JSON key and a signature over the GetCheck value; it runs only after
     * generate(), so both come from the new keys.
     */
    private void sendSetKeyRequest(String value) {
        SetKeyRequest setKeyrequest = new SetKeyRequest();
        setKeyrequest.setKey(account.getCryptParams().getPublicJSONKey());
        setKeyrequest.setSignature(account.getCryptParams().getSignature(value));
        setKeyrequest.setCallBack(new AbstractInvoker<SetKeyResponse>() {
            // Stays false unless onBackground saw a successful response whose signature checks
            // against the account's XY values; in that case onSuccess reports an error.
            private boolean isSignatureValid;
            @Override
            public void onBackground(SetKeyResponse response) {
                if (response.isSuccess()) {
                    this.isSignatureValid = response.isSignatureValid(account.getCryptParams().getXY());
                    DateTime subscription = response.getSubscription();
                    // The subscription is stored only when the response carries one.
                    if( subscription != null){
                        account.setKeySubscription( subscription );
                    }

                }
            }

            @Override
            public void onSuccess(SetKeyResponse response) {
                dismissDialog();
                // A response that succeeds but fails the signature check is treated like a server
                // error.
                if (isSignatureValid) {
                    success();
                } else {
                    error();
                }
            }

            // Marks the key as verified and set, and broadcasts 'receiveKeySetAnswer'; if the
            // fragment is detached the broadcast is skipped, but the flags are still set.
            private void success() {
                account.setKeyVerified(true);
                Intent intent = new Intent("receiveKeySetAnswer");
                if (getActivity() != null)
                    getActivity().sendBroadcast(intent);
                SUMApplication.app().getAccountManager().getCurrentAccount().setKeySet(true);
            }


            @Override
            public void onError(SetKeyResponse response) {
                dismissDialog();
                error();
            }


            // Each failure path in this callback shows this same generic toast.
            private void error() {
                SToast.showFast("Oops! Server error. Try one more time");
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                dismissDialog();
                error();
            }
        });
        setKeyrequest.execute(account.getConnections().getAuthClient());
    }


    TextView.OnEditorActionListener setKeyEditor = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                sendKeyRequest();
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Fake-activated accounts cannot set a key; the button state is re-checked on each resume.
        if (SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) {
            btnKeySet.setEnabled(false);
        } else btnKeySet.setEnabled(true);
    }

    /**
     * Both dialog helpers check the dialog's state, so repeated show or dismiss calls do nothing.
     */
    private void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) mDialog.show();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
