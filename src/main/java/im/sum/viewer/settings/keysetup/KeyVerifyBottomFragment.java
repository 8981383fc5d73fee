/*
 * Checks a key passphrase against the server in two round trips on the auth connection. Pressing
 * the check button, or Enter, Done or Next on the masked field, disables the button and calls
 * sendRequest. sendRequest derives the key from login plus passphrase, turns crypto flags on and
 * sends GetCheck. A successful reply's value is signed in checkSignature and sent back as
 * CheckKeyRequest. A valid signature marks the account verified and opens the chat or closes the
 * screen, while failures go to handleServerResponse for attempt-count or block dialogs. The
 * button's enabled state doubles as the in-flight flag.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.auth.crypto.CheckKeyRequest;
import im.sum.data_types.api.auth.crypto.CheckKeyResponse;
import im.sum.data_types.api.auth.crypto.GetCheck;
import im.sum.data_types.api.auth.crypto.GetCheckResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.messages.ChatMessagesActivity;

import org.joda.time.Period;

public class KeyVerifyBottomFragment extends Fragment {
    private static final String TAG = KeyVerifyBottomFragment.class.getSimpleName();
    private View v;
    private Button btnCheckMyKey;
    private CircularProgressView mPbVerify;
    private ImageView mIvInformer;
    private TextView mTvInformer;
    private EditText mEtVerifyField;
    private ImageView ivIcon;
    private OkDialog okDialog;
    /**
     * Captured once in onCreateView; sendRequest stores the passphrase through this reference but
     * then reads the account again from the manager.
     */
    private Account account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.f_content_keyverify_actions, null);

        btnCheckMyKey = (Button) v.findViewById(R.id.btn_check_my_key);
        ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

        btnCheckMyKey.setOnClickListener(btnCheckMyKeyClickHandler);
        mEtVerifyField = (EditText) v.findViewById(R.id.et_verify_field);

        account = SUMApplication.app().getAccountManager().getCurrentAccount();

        // Masks the typed passphrase; the Done action is handled by verifyKeyEditor.
        mEtVerifyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEtVerifyField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mIvInformer = (ImageView) v.findViewById(R.id.iv_informer);
        mTvInformer = (TextView) v.findViewById(R.id.tv_informer);
        mPbVerify = (CircularProgressView) v.findViewById(R.id.pb_verify);

        mTvInformer.setText(R.string.check_key_string);

        mEtVerifyField.setOnEditorActionListener(verifyKeyEditor);

        // Runs on every layout pass; while a keyboard is reported available it scrolls the outer
        // scroll view toward the check button. The getActivity check skips callbacks that arrive
        // after detach, when getResources would throw.
        v.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (getActivity() != null) {
                                    if (getResources().getConfiguration().keyboardHidden ==
                                            Configuration.KEYBOARDHIDDEN_NO) {
                                        focusOnView();
                                    }
                                }
                            }
                        }
                );

        // Built once per view and reused by handleServerResponse for every notice.
        okDialog = new OkDialog(getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on each resume: a fake-activated account cannot start a check, and the
        // editor action tests the same flag.
        if (SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) {
            btnCheckMyKey.setEnabled(false);
        } else {
            btnCheckMyKey.setEnabled(true);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ivIcon.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener btnCheckMyKeyClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled first so a second tap cannot start a parallel check; the error and result
            // paths re-enable it.
            v.setEnabled(false);
            sendRequest();
        }
    };
    TextView.OnEditorActionListener verifyKeyEditor = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // event is null for soft-keyboard actions, hence the null check before reading the key
            // code.
            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_ACTION_NEXT)) {
                // The enabled button acts as the guard against a request already running.
                if (btnCheckMyKey.isEnabled() && !SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) {
                    btnCheckMyKey.setEnabled(false);
                    sendRequest();
                }
            }
            // Always false, so the editor's default handling of the action still runs after the
            // request starts.
            return handled;
        }
    };
    private final void focusOnView() {
        if (getActivity() != null) {
            // sv_top lives in the activity layout, not in this fragment's view, so the lookup goes
            // through the activity.
            getActivity().findViewById(R.id.sv_top).scrollTo(0, btnCheckMyKey.getBottom());
        }
    }

    private void sendRequest(){
        String passPhrase = mEtVerifyField.getText().toString();
        account.getCryptParams().setPassPhrase(passPhrase);

        final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        String loginPassPhrase = account.getLogin();
        // The key seed is login followed by passphrase: login "user" and passphrase "pw" give
        // "userpw"; an empty field generates from the login alone.
        loginPassPhrase += account.getCryptParams().getPassPhrase();
        account.getCryptParams().generate(loginPassPhrase);
        // Set as soon as a key is generated, before either server reply arrives.
        MainActivity.isKeySet = true;

        if (account.getOpponents().getCurrentOpponent() != null) {
            account.getOpponents().getCurrentOpponent().setCryptoModeEnabled(true);
        }
        // First round trip: GetCheck fetches the value that checkSignature signs.
        GetCheck request = new GetCheck();
        request.setCallBack(new AbstractInvoker<GetCheckResponse>() {
            @Override
            public void onBackground(GetCheckResponse response) {
                Log.d(TAG, "GetCheck response:[" + response.toString() + "]");
                if (response.isSuccess()) {
                    checkSignature(response.getValue());
                } else if ("Invalid Session".equals(response.getComment())) {
                    // On "Invalid Session" the background thread waits 4 seconds, then restarts
                    // the whole sequence, key generation included; this repeats for as long as
                    // replies say Invalid Session.
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // sendRequest touches views, so it runs on the UI thread.
                    ivIcon.post(new Runnable() { @Override public void run() { sendRequest(); } });
                }
            }

            @Override
            public void onError(GetCheckResponse response) {
                // An "Invalid Session" error leaves the spinner up and the button disabled; any
                // other error restores both so the user can try again.
                if (!"Invalid Session".equals(response.getComment())) {
                    mPbVerify.setVisibility(View.GONE);
                    btnCheckMyKey.setEnabled(true);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d(TAG, "GetCheck:[onResponseTimeOut]");
                // A timed-out GetCheck is resent unchanged on the auth client, and the spinner
                // stays visible.
                request.execute(account.getConnections().getAuthClient());
            }
        });

        // Hides any earlier valid or reject icon and shows progress until a callback settles the
        // result.
        ivIcon.setVisibility(View.GONE);
        mPbVerify.setVisibility(View.VISIBLE);

        Log.d(TAG, request.toString());
        request.setWaitingTime(10000);
        request.execute(account.getConnections().getAuthClient());
    }

    private void checkSignature(String value){
        // Second round trip: the server's value is signed with the generated key and sent back.
        // The request is final so the callback can resend this same object.
        final CheckKeyRequest checkKeyRequest = new CheckKeyRequest();
        checkKeyRequest.setSignature(account.getCryptParams().getSignature(value));
        checkKeyRequest.setCallBack(new AbstractInvoker<CheckKeyResponse>() {
            // Per-request state: up to three resends on connection errors. isSignatureValid stays
            // false unless a successful reply validates against getXY().
            private int attempts = 3;
            private boolean isSignatureValid;

            @Override
            public void onBackground(CheckKeyResponse response) {
                Log.d(TAG, "CheckKeyRequest response:[" + response.toString());
                if(response.isSuccess()){
                    isSignatureValid = response.isSignatureValid(account.getCryptParams().getXY());
                }
            }

            @Override
            public void onSuccess(CheckKeyResponse response){
                // If the reply was itself successful, handleServerResponse adds nothing, so the
                // reject icon is the only feedback for a bad signature.
                if(isSignatureValid){
                    mPbVerify.setVisibility(View.GONE);
                    btnCheckMyKey.setEnabled(true);
                    success();
                } else {
                    mPbVerify.setVisibility(View.GONE);
                    btnCheckMyKey.setEnabled(true);
                    ivIcon.setImageResource(R.drawable.animation_reject_key);
                    ivIcon.setVisibility(View.VISIBLE);
                    error(response);
                }
            }

            // Any exception thrown in this block is logged and swallowed, so the icon may be the
            // only visible outcome.
            private void success(){
                try{
                    ivIcon.setImageResource(R.drawable.ic_valid_key);
                    ivIcon.setVisibility(View.VISIBLE);
                    Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();
                    MainActivity.isCryptoModeEnabled = true;
                    account.setKeyVerified(true);

                    Intent toMessageChat = new Intent(getActivity().getApplicationContext(), ChatMessagesActivity.class);
                    toMessageChat.putExtra("isCryptoModeEnabled", true);
                    toMessageChat.putExtra("PreviousActivity", KeySetupActivity.class.toString());
                    // CLEAR_TOP brings back an existing chat activity in the task and finishes
                    // those above it.
                    toMessageChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // With an opponent, the chat opens, with crypto enabled on the opponent, only
                    // if that contact has a public key; otherwise the screen closes. Without one,
                    // the screen closes and the chat opens only for a group dialog.
                    if(opponent != null){
                        Contact contact = account.getContact(opponent.getLogin());
                        if(contact!= null && contact.hasPubKey()){
                            opponent.setCryptoModeEnabled(true);
                            startActivity(toMessageChat);
                        }else{
                            getActivity().finish();
                        }
                    }else{
                        getActivity().finish();
                        if(MainActivity.isGroupDialog()){
                            startActivity(toMessageChat);
                        }
                    }

                }catch(Exception e){
                    Log.d("Security using", "error message: " + e.getMessage());
                }
            }

            @Override
            public void onError(CheckKeyResponse response) {
                // Post-decrement: the first three errors see attempts 3, 2, 1, so connection
                // errors get up to three resends and the fourth error is reported. Other errors
                // are reported at once.
                if (attempts-- > 0) {
                    if (response.isConnectionError()) {
                        checkKeyRequest.execute(account.getConnections().getAuthClient());
                    } else {
                        error(response);
                    }
                }else{
                    error(response);
                }
                // Re-enabled even while a resend is pending, so the user can start another check.
                btnCheckMyKey.setEnabled(true);
            }

            private void error(CheckKeyResponse response){
                handleServerResponse(response);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // Timeouts resend without using up attempts.
                request.execute(account.getConnections().getAuthClient());
            }
        });
        Log.d(TAG, "CheckKey request:[" + checkKeyRequest.toString());
        checkKeyRequest.execute(account.getConnections().getAuthClient());
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void handleServerResponse(CheckKeyResponse response) {
        // Skipped when the fragment is detached, since the dialog and views belong to it.
        if(isAdded()){
            if (!response.isSuccess()) {
                if(response.isTries()) {
                    int tries = response.getTries();
                    // The dialog shows maxAttempts - tries. tries 5 gives 1 with the one-try
                    // notice, and tries 1 gives 5 with the last-try notice. tries 2 to 4, or below
                    // 1, use the general notice, and tries above 5 show no dialog. tries == 1 is
                    // tested before tries < 5, so 1 gets its own text.
                    int maxAttempts = 6;
                    String message;
                    if (tries == 5) {
                        message = String.format(SUMApplication.app().getResources().getString(R.string.ok_status_one_try_notice),
                                maxAttempts - tries);
                        okDialog.setText(SUMApplication.app().getResources().getString(R.string.ok_status_invalid_attempt_count),
                                message);
                        okDialog.show();
                    } else if (tries == 1) {
                        message = String.format(SUMApplication.app().getResources().getString(R.string.ok_status_last_try_notice),
                                maxAttempts - tries);
                        okDialog.setText(SUMApplication.app().getResources().getString(R.string.ok_status_invalid_attempt_count),
                                message);
                        okDialog.show();
                    } else if (tries < 5) {
                        message = String.format(SUMApplication.app().getResources().getString(R.string.ok_status_invalid_notice),
                                maxAttempts - tries);
                        okDialog.setText(SUMApplication.app().getResources().getString(R.string.ok_status_invalid_attempt_count),
                                message);
                        okDialog.show();
                    }

                    // Whatever the count, the spinner stops, the button returns and the reject
                    // icon shows.
                    mPbVerify.setVisibility(View.GONE);
                    btnCheckMyKey.setEnabled(true);
                    ivIcon.setImageResource(R.drawable.animation_reject_key);
                    ivIcon.setVisibility(View.VISIBLE);

                } else if(response.isBlocked()){
                    // getTime() fills the seconds slot of Period(hours, minutes, seconds, millis).
                    // normalizedStandard then spreads it, so 3700 becomes 1 hour 1 minute 40
                    // seconds before formatting.
                    String period = Utils.KEY_PERIOD_FORMATTER.print(new Period(0,0,response.getTime(),0).normalizedStandard());
                    String message = SUMApplication.app().getResources().getString(R.string.ok_status_block_time) + period;
                    okDialog.setText(SUMApplication.app().getResources().getString(R.string.ok_status_attempts_out),
                            message);
                    okDialog.show();

                    mPbVerify.setVisibility(View.GONE);
                    btnCheckMyKey.setEnabled(true);
                    ivIcon.setImageResource(R.drawable.animation_reject_key);
                    ivIcon.setVisibility(View.VISIBLE);
                } else if ("Invalid Session".equals(response.getComment())) {
                    // A stale session restarts the sequence from GetCheck, regenerating the key
                    // from the field's current text.
                    sendRequest();
                }
            }
        }
    }
}
