/*
 * Drives the encryption key setup screen: a top and bottom fragment pair fills two containers,
 * while two tab buttons and an indicator image switch between the verify flow and the set-key
 * flow. On creation it picks the first pair from the account's cached crypto params. If those have
 * not arrived yet, it sends a KeyExistRequest behind a waiting dialog and lets
 * KeyExistRequestCustom choose once the answer comes. Child screens steer it through three
 * receivers registered in onCreate and removed in onDestroy: a fragment-change broadcast, a
 * key-set answer, and a signature answer that marks the key verified and moves on to chat. A
 * key-exist answer that lands while the activity is paused is parked in pendingKeyExistResponse
 * and shown on the next onResume.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.KeyExistRequest;
import im.sum.data_types.api.security.KeyExistResponse;
import im.sum.data_types.api.security.ResponseSignature;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.OkDialogExtended;
import im.sum.viewer.messages.ChatMessagesActivity;

public class KeySetupActivity extends BaseActivity {

    /**
     * Values carried in the int extra named by BROADCAST_ACTION_FRAGMENT_CHANGER;
     * brFragmentChanger maps 1 to the set-key pair, 2 to the verify pair and 3 to the success
     * pair.
     */
    public static int LOAD_SET_KEY_FRAGMENT = 1;
    public static int LOAD_VERIFY_KEY_FRAGMENT = 2;
    public static int LOAD_VERIFY_KEY_SUCCES = 3;
    /**
     * This string names the int extra, not the action; the receiver matches broadcasts on the
     * action BROADCAST_FILTER_KEY_FRAGMENT_CHANGER.
     */
    public static String BROADCAST_ACTION_FRAGMENT_CHANGER = "LOAD_KEY_FRAGMENT";
    public static String BROADCAST_FILTER_KEY_FRAGMENT_CHANGER = "FILTER_KEY_FRAGMENT_CHANGER";
    BroadcastReceiver brFragmentChanger;
    /**
     * Reassigned on every fragment swap, so it only holds the most recent transaction.
     */
    FragmentTransaction frTransaction;
    ImageButton keySetupBackBtn;
    Button veryfyBtn, setupByKeyBtn;
    ImageView indicator;
    BaseHandler receiveSignatureAnswer;
    private String TAG = KeySetupActivity.class.getCanonicalName();
    BaseHandler receiveKeySetAnswer;
    /**
     * Waiting dialog created by startWaitingDialog; showKeyState and onError close it, and
     * onError's delayed handler sets it back to null.
     */
    Dialog mDialog;

    /**
     * Builds an explicit intent for this screen; the caller still has to start it.
     */
    public static Intent getInstance(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, KeySetupActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_setup_activity);
        Log.d(TAG, "onCreate");
        overridePendingTransition(R.anim.new_dialog_anim_in, R.anim.new_dialog_anim_out);
        keySetupBackBtn = (ImageButton) findViewById(R.id.key_setup_back_btn);
        veryfyBtn = (Button) findViewById(R.id.crypto_veryfy_btn);
        setupByKeyBtn = (Button) findViewById(R.id.crypto_setup_by_key_btn);
        indicator = (ImageView) findViewById(R.id.key_start_indicator);
        veryfyBtn.setOnClickListener(auth_meth_listener);
        setupByKeyBtn.setOnClickListener(auth_meth_listener);
        keySetupBackBtn.setOnClickListener(backBtnListener);
        // Order matters: loadStartFragments enables buttons and sets the indicator, so the views
        // and listeners above must be bound first.
        loadStartFragments();
        createFragmentChangeReceiver();
        setAnswerSignatureHandler();
        setAnswerKeySetHandler();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.d("KeyStoreM", "00000");
    }

    /**
     * True from onStart or onResume until onPause; KeyExistRequestCustom.onSuccess checks it to
     * decide whether to update the UI at once or park the response.
     */
    private boolean isAvailable;

    /**
     * Key-exist answer received while paused; onResume takes it, clears it and passes it to
     * showKeyState, so it is shown at most once.
     */
    private KeyExistResponse pendingKeyExistResponse;

    @Override
    protected void onStart() {
        super.onStart();
        isAvailable = true;
    }

    /**
     * Registers a receiver that swaps to the success pair whenever its broadcast arrives; the
     * intent's contents are not read.
     */
    private void setAnswerKeySetHandler() {
        receiveKeySetAnswer = new BaseHandler("receiveKeySetAnswer") {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    mLoadSuccessFragment();

                } catch (Exception e) {
                    // Any exception from the swap is logged and dropped, so the receiver does not
                    // propagate it.
                    Log.d("Security using", e.getMessage());
                }
            }
        };
        registerReceiver(receiveKeySetAnswer, receiveKeySetAnswer.getIntentFilter());
    }

    /**
     * Registers the receiver for the server's signature answer; it acts only when the
     * answerFromServer extra is present, the inherited account is set and the parsed
     * ResponseSignature reports success.
     */
    private void setAnswerSignatureHandler() {
        receiveSignatureAnswer = new BaseHandler("receiveSignatureAnswer") {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                final String answer = intent.getStringExtra("answerFromServer");

                // With no answer or no account the broadcast is ignored and no state changes.
                if (answer == null | account == null)
                    return;

                Intent toMessageChat = new Intent(getApplicationContext(), ChatMessagesActivity.class);
                // CLEAR_TOP brings an already running ChatMessagesActivity forward by closing the
                // activities above it, instead of stacking a new copy.
                toMessageChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                toMessageChat.putExtra("PreviousActivity", KeySetupActivity.class.toString());
                ResponseSignature response = ResponseSignature.fromStringPattern(answer);
                if (!response.IsSuccessful()) {
                    return;
                }
                try {
                    Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();
                    Log.d("KeyStoreM", "1");
                    // The key is marked verified before the branch, so both the one-to-one path
                    // and the group path leave the account verified.
                    account.setKeyVerified(true);
                    // With a current opponent, crypto mode is switched on for that opponent and
                    // chat opens, but this activity is not finished on this path. Without one,
                    // chat opens only for a group dialog, and the activity finishes either way.
                    if (opponent != null) {
                        opponent.setCryptoModeEnabled(true);
                        startActivity(toMessageChat);
                        Log.d("KeyStoreM", "2");
                    } else {
                        if (MainActivity.isGroupDialog()) {
                            startActivity(toMessageChat);
                            Log.d("KeyStoreM", "3");
                        }
                        Log.d("KeyStoreM", "4");
                        finish();
                    }
                } catch (Exception e) {
                    Log.d("Security using", e.getMessage());
                }
            }
        };
        registerReceiver(receiveSignatureAnswer, receiveSignatureAnswer.getIntentFilter());
    }

    /**
     * Picks the first fragment pair. If the crypt params have not been received, it fetches them
     * and the callback decides. Otherwise account.isKeySet() chooses: the verify flow if a key
     * exists, the set-key flow if not.
     */
    private void loadStartFragments() {
        Account account = getCurrentAccount();
        if (!account.getCryptParams().isReceived()) {
            KeyExistRequest request = new KeyExistRequest();
            request.setCallBack(new KeyExistRequestCustom(request, account));
            // The dialog is shown before the request is sent, so a fast callback finds mDialog
            // ready to close.
            startWaitingDialog();
            RequestsExecutor.getInstance().execute(request, account.getConnections().getAuthClient());
        } else if (account.isKeySet()) {
            loadBottomFragment();
        } else {
            loadNoKeyFragment();
        }
    }

    /**
     * Callback for the key-exist request: it saves the returned crypto params, shows the matching
     * screen, and retries on timeouts and errors. attempt is one budget shared by both kinds of
     * failure; each failure tests it and then decrements it. Starting from 10, that allows 10
     * resends. The 11th timeout drops attempt to -1 and calls onError, whose own test then fails,
     * so it reports the error.
     */
    class KeyExistRequestCustom extends AbstractInvoker<KeyExistResponse> {

        private KeyExistRequest request;

        private Account account;

        private int attempt = 10;

        public KeyExistRequestCustom(KeyExistRequest request, Account account) {
            this.request = request;
            this.account = account;
        }

        @Override
        public void onSuccess(KeyExistResponse response) {
            // Params are saved before the visibility check, so they are stored whether the screen
            // updates now or later.
            account.getCryptParams().saveAccountCryptoParams(account, response);
            // When not available, the response is parked and onResume shows it.
            if (KeySetupActivity.this != null && isAvailable) {
                showKeyState(response);
            } else {
                pendingKeyExistResponse = response;
            }
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            // While attempts remain, the same message is resent over the current connection's auth
            // client. Once they are spent, the error path runs on the UI thread because it touches
            // the dialog.
            if (this.attempt-- > 0)
                request.execute(account.getConnections().getAuthClient());
            else
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(null);
                    }
                });
        }

        @Override
        public void onBackground(KeyExistResponse response) {
            if (!response.isSuccess()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onError(KeyExistResponse response) {
            // Retries send this.request over the auth client of the account manager's current
            // account, not over the account field.
            if (this.attempt-- > 0)
                this.request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            else {
                // Out of attempts: the dialog text switches to a server error, and about 1000 ms
                // later the handler dismisses the dialog and clears mDialog.
                if (mDialog != null && mDialog.isShowing()) {
                    ((TextView) mDialog.findViewById(R.id.dialog_text)).setText(R.string.ServerError);
                }
                // A no-argument Handler binds to the calling thread's Looper, so this path needs a
                // thread that has one, such as the UI thread reached through runOnUiThread.
                final Handler h = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                            if (mDialog != null && mDialog.isShowing())
                                mDialog.dismiss();
                        } catch (IllegalArgumentException ex) {

                        } catch (Exception e) {

                        } finally {
                            // Cleared in finally so later dialog checks see no dialog even if
                            // dismiss throws, for example when its window is already gone.
                            mDialog = null;
                        }
                    }
                };
                h.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        h.sendEmptyMessage(0);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Set-key state: the set-key indicator, the UntiBot pair placed with add, and the set-key tab
     * disabled as the active one.
     */
    private void loadNoKeyFragment() {
        mLoadIndicatorSetKey();
        mAddUntiBotFragments();
        veryfyBtn.setEnabled(true);
        setupByKeyBtn.setEnabled(false);
    }

    private void createFragmentChangeReceiver() {
        brFragmentChanger = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // A broadcast without the extra defaults to 1 and shows the set-key pair; any
                // value other than 1, 2 or 3 changes nothing.
                int currentFragment = intent.getIntExtra(BROADCAST_ACTION_FRAGMENT_CHANGER, LOAD_SET_KEY_FRAGMENT);
                if (currentFragment == LOAD_SET_KEY_FRAGMENT) {
                    setSetupKeyView();
                }
                if (currentFragment == LOAD_VERIFY_KEY_FRAGMENT) {
                    setVerifyView();
                }
                if (currentFragment == LOAD_VERIFY_KEY_SUCCES) {
                    mLoadSuccessFragment();
                }
            }
        };
        // Matches any broadcast with this action sent while the activity is alive; the extra then
        // selects the pair.
        IntentFilter filter = new IntentFilter(BROADCAST_FILTER_KEY_FRAGMENT_CHANGER);
        registerReceiver(brFragmentChanger, filter);
    }

    /**
     * Tab buttons: the button for the flow on screen is disabled and the other enabled, so the
     * active tab cannot be pressed again.
     */
    View.OnClickListener auth_meth_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.crypto_veryfy_btn) {
                // If the key is already verified, the success pair is shown instead of the verify
                // form.
                if (getCurrentAccount().isKeyVerified()) {
                    mLoadSuccessNonExitFragment();
                } else {
                    setVerifyView();
                }
                veryfyBtn.setEnabled(false);
                setupByKeyBtn.setEnabled(true);
                mLoadIndicatorKeyVerify();
            } else if (v.getId() == R.id.crypto_setup_by_key_btn) {
                // The set-key tab shows the UntiBot pair with replace, unlike loadNoKeyFragment,
                // which uses add.
                mReplaceUntiBotFragments();
                mLoadIndicatorSetKey();
                veryfyBtn.setEnabled(true);
                setupByKeyBtn.setEnabled(false);
            }
            KeyboardUtils.hideKeyboard(KeySetupActivity.this);
        }
    };

    private void setSetupKeyView() {
        KeyboardUtils.hideKeyboard(this);
        KeySetupTopFragment topFragment = new KeySetupTopFragment();
        KeySetBottomFragment bottomFragment = new KeySetBottomFragment();
        mReplaceFagments(topFragment, bottomFragment);
    }

    private void setVerifyView() {
        KeyboardUtils.hideKeyboard(this);
        KeyVerifyBottomFragment bottomFragment = new KeyVerifyBottomFragment();
        KeyVerifyTopFragment topFragment = new KeyVerifyTopFragment();
        mReplaceFagments(topFragment, bottomFragment);
    }

    private void mLoadSuccessFragment() {
        KeyboardUtils.hideKeyboard(this);
        KeyUntiBotTopFragment topFragment = new KeyUntiBotTopFragment();
        KeySetSuccess bottomFragment = new KeySetSuccess();
        mReplaceFagments(topFragment, bottomFragment);
    }

    private void mLoadSuccessNonExitFragment() {
        KeyboardUtils.hideKeyboard(this);
        KeyUntiBotTopFragment topFragment = new KeyUntiBotTopFragment();
        KeySuccessNonExitFragment bottomFragment = new KeySuccessNonExitFragment();
        mReplaceFagments(topFragment, bottomFragment);
    }

    private void mReplaceUntiBotFragments() {
        KeyboardUtils.hideKeyboard(this);
        KeyUntiBotTopFragment topFragment = new KeyUntiBotTopFragment();
        KeyUntiBotBottomFragment bottomFragment = new KeyUntiBotBottomFragment();
        mReplaceFagments(topFragment, bottomFragment);
    }

    private void mAddUntiBotFragments() {
        KeyboardUtils.hideKeyboard(this);
        KeyUntiBotTopFragment topFragment = new KeyUntiBotTopFragment();
        KeyUntiBotBottomFragment bottomFragment = new KeyUntiBotBottomFragment();
        mAddFragments(topFragment, bottomFragment);
    }

    void startWaitingDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.chat_progress_dialog);
        ((TextView) mDialog.findViewById(R.id.dialog_text)).setText(R.string.LoadinKeyInfo);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Replaces both containers in one transaction so top and bottom change together. It does
     * nothing while finishing, and commitAllowingStateLoss lets it run after state is saved, as
     * can happen when a broadcast arrives in the background.
     */
    private void mReplaceFagments(Fragment topFragment, Fragment bottomFragment) {
        if (!isFinishing()) {
            frTransaction = getFragmentManager().beginTransaction();
            frTransaction.replace(R.id.top_key_setup_contaner, topFragment);
            frTransaction.replace(R.id.crypto_fragment_container, bottomFragment);
            frTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Adds without removing what the containers already hold. commit() throws
     * IllegalStateException after state is saved; the shown callers reach it from onCreate or
     * through showKeyState, which runs from onResume or while isAvailable is true.
     */
    private void mAddFragments(Fragment topFragment, Fragment bottomFragment) {
        frTransaction = getFragmentManager().beginTransaction();
        frTransaction.add(R.id.top_key_setup_contaner, topFragment);
        frTransaction.add(R.id.crypto_fragment_container, bottomFragment);
        frTransaction.commit();
    }

    private void mLoadIndicatorKeyVerify() {
        indicator.setImageResource(R.drawable.key_verify);
    }

    private void mLoadIndicatorSetKey() {
        indicator.setImageResource(R.drawable.key_setup);
    }

    View.OnClickListener backBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Unregisters the three receivers that onCreate registered, so none of them outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (brFragmentChanger != null)
            unregisterReceiver(brFragmentChanger);
        if (receiveSignatureAnswer != null)
            unregisterReceiver(receiveSignatureAnswer);
        if (receiveKeySetAnswer != null)
            unregisterReceiver(receiveKeySetAnswer);
        super.onDestroy();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        Log.d(TAG, "key verified=" + getCurrentAccount().isKeyVerified());
        Log.d(TAG, "is crypto=" + MainActivity.isCryptoModeEnabled);
        // Pressing back with an unverified key while MainActivity's crypto flag is on starts the
        // main activity instead of the normal back action, and this activity is not finished here.
        if (!getCurrentAccount().isKeyVerified() && MainActivity.isCryptoModeEnabled) {
            startActivity(MainActivity.getMainActivity(this));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(this);
        isAvailable = true;
        // The parked response is consumed once; clearing it before showing stops a repeat on the
        // next resume.
        if (pendingKeyExistResponse != null) {
            KeyExistResponse response = pendingKeyExistResponse;
            pendingKeyExistResponse = null;
            showKeyState(response);
        }
    }

    /**
     * Closes the wait dialog and shows the key form when the server has a key, else the no-key
     * screen.
     */
    private void showKeyState(KeyExistResponse response) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        if (response.isKeySet()) {
            loadBottomFragment();
        } else {
            loadNoKeyFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onStart or onResume, key-exist responses are parked instead of
        // shown.
        isAvailable = false;
    }

    /**
     * Verify-flow state: the success pair if the key is already verified, else the verify form,
     * with the verify tab disabled as the active one.
     */
    private void loadBottomFragment() {
        mLoadIndicatorKeyVerify();

        if (getCurrentAccount().isKeyVerified()) {
            mLoadSuccessNonExitFragment();
        } else
            setVerifyView();
        veryfyBtn.setEnabled(false);
        setupByKeyBtn.setEnabled(true);
    }

    /**
     * Shows the encryption explanation in an OK dialog; the View argument is not used.
     */
    public void moreAboutEncryption(final View V) {
        OkDialogExtended dialog = new OkDialogExtended(this, getString(R.string.MoreAboutEncryption), getString(R.string.MoreAboutEncryptionText));
        dialog.show();
    }
}
