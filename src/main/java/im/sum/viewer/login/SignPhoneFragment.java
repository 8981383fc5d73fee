/*
 * Runs the phone-number step of registration. The user types or picks a number, and the fragment
 * asks the register server whether that login already exists. If it does not, the fragment
 * requests an SMS code, then checks the entered code and opens SignPhoneWelcomeActivity. Field
 * watchers enable the two buttons based on format checks. sendSmsListener opens the shared
 * SmsRegDialog before sendSmsRequest runs the existence check, and verifyBtnListener sends the
 * code check. A "REGSMS" broadcast receiver lives from onViewCreated to onDestroyView and can fill
 * in the code, moving straight on while the dialog is open.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AccountConnections;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.CheckSMSRequest;
import im.sum.data_types.api.register.CheckSMSResponse;
import im.sum.data_types.api.register.GetSMSRequest;
import im.sum.data_types.api.register.GetSMSResponse;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.permissions.PermissionHelper;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.SmsRegDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignPhoneFragment extends Fragment {

    private static final String TAG = SignPhoneFragment.class.getCanonicalName();

    private Button btnSendSms;
    private Button btnSendRegData;
    private EditText etPhoneField;
    private TextView mTvUnReceiveSms;
    private EditText etSmsVerifyNumber;
    /**
     * Created lazily by sendSmsListener on the first valid send and reused afterwards; the
     * receiver and sendSmsRequest both act on this one instance.
     */
    private SmsRegDialog smsRegDialog;

    private BroadcastReceiver brGetSmsContent;
    /**
     * Raw text of the last received broadcast, kept before newlines are stripped.
     */
    private String smsParam;
    /**
     * Each progress bar is paired with the image next to it: the code shows one and hides the
     * other while a request is pending.
     */
    private ProgressBar mOkProgress, pbSendSmsBar;
    private ImageView mOkImage, ivSendSmsIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the inflated view is returned unattached, and the fragment manager adds
        // it to the container.
        return inflater.inflate(R.layout.fragment_sign_phone, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        etPhoneField          = (EditText) v.findViewById(R.id.etPhone);
        btnSendSms            = (Button) v.findViewById(R.id.btnSendSms);
        etSmsVerifyNumber     = (EditText) v.findViewById(R.id.etVerifyCode);
        btnSendRegData        = (Button) v.findViewById(R.id.btnVerifyCode);
        ivSendSmsIcon         = (ImageView) v.findViewById(R.id.ivSendSmsIcon);
        pbSendSmsBar          = (ProgressBar) v.findViewById(R.id.pbSendSmsProgress);
        mTvUnReceiveSms       = (TextView) v.findViewById(R.id.tvUnRecieveSms);

        etPhoneField.addTextChangedListener(phoneTextWatcher);
        etPhoneField.setOnTouchListener(etPhoneFieldLister);
        btnSendSms.setOnClickListener(sendSmsListener);
        btnSendRegData.setOnClickListener(verifyBtnListener);
        mTvUnReceiveSms.setOnClickListener(sendSmsListener);
        etSmsVerifyNumber.addTextChangedListener(smsVerifyWatcher);
        // Both buttons start disabled; phoneTextWatcher and smsVerifyWatcher enable them once
        // their fields change.
        btnSendRegData.setEnabled(false);
        btnSendSms.setEnabled(false);

        mOkProgress = (ProgressBar) v.findViewById(R.id.pbOkProgress);
        mOkImage    = (ImageView) v.findViewById(R.id.ivOk);
        // Registered here and unregistered in onDestroyView, so the receiver exists only while the
        // view does.
        createGetSmsContentBReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every request in this fragment runs on the current account's register client, so the
        // connections are resumed each time the fragment becomes visible again.
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().resume(
                AccountConnections.ConnectionType.REGISTER);
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().resume(
                AccountConnections.ConnectionType.AUTH);
        // Request codes 1003 and 1004 tell the two permission prompts apart; createPhoneDialog
        // reads the device number only when both are granted.
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_SMS, 1003);
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, 1004);
    }

    private void createGetSmsContentBReceiver() {
        brGetSmsContent  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are ignored.
                if (intent.getStringExtra("message") != null) {
                    smsParam = intent.getStringExtra("message");
                    // Newlines are removed before the text goes into the code field. Setting the
                    // text triggers smsVerifyWatcher, which enables verify once there are five or
                    // more characters.
                    String sms = smsParam.replace("\n", "");
                    ivSendSmsIcon.setVisibility(View.VISIBLE);
                    pbSendSmsBar.setVisibility(View.GONE);
                    etSmsVerifyNumber.setText(sms);

                    btnSendSms.setEnabled(true);
                    btnSendSms.setClickable(true);
                    btnSendSms.setBackgroundResource(R.drawable.rowbtnbg);
                    etPhoneField.setBackgroundResource(R.drawable.rowbg);
                    // While the wait dialog is showing, the received text is passed to it and the
                    // dialog closes. The welcome activity then opens directly, without sending a
                    // CheckSMSRequest.
                    if (smsRegDialog != null && smsRegDialog.isShowing()) {
                        smsRegDialog.onReceive(sms);
                        smsRegDialog.dismiss();
                        startNextRegAcivity();
                    }
                }
            }
        };

        // Matches only the "REGSMS" action, the same action logged when the SMS request succeeds.
        IntentFilter filter = new IntentFilter("REGSMS");
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(brGetSmsContent, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(brGetSmsContent, filter);
        }
    }

    /**
     * Called on each touch release in the phone field, to offer the device's own number or start
     * the field with a "+".
     */
    private void createPhoneDialog() {
        Log.d(TAG, "createDialog");
        // Asks again for READ_SMS, because the device number is read only when both permissions
        // are already granted.
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_SMS, 1003);
        String mPhoneNumber = "";
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
        }
        // With a device number longer than three characters and an empty field, the keyboard is
        // hidden and DialogRegPhone is shown with the field. Otherwise an empty field is set to
        // "+" with the cursor after it, matching the prefix isPhoneNumber requires.
        if (mPhoneNumber != null && mPhoneNumber.length() > 3) {
            if (etPhoneField.getText().toString().length() < 1) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPhoneField.getWindowToken(), 0);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                new DialogRegPhone(getActivity(), etPhoneField).show(ft, "");
            }
        } else {
            if (etPhoneField.getText().toString().length() < 1) {
                etPhoneField.setText("+");
                Editable etext = etPhoneField.getText();
                Selection.setSelection(etext, 1);
            }
        }
    }

    /**
     * Called only from sendSmsListener, after it has created and shown smsRegDialog; the
     * existing-user branch below uses that dialog directly.
     */
    private void sendSmsRequest() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhoneField.getWindowToken(), 0);
        // The format is checked again here; an invalid number only gets the error background at
        // the else branch and sends nothing.
        if (isPhoneNumber(etPhoneField.getText().toString())) {
            // The send icon is swapped for its progress bar until a callback or onUserCheckFailed
            // swaps them back.
            ivSendSmsIcon.setVisibility(View.GONE);
            pbSendSmsBar.setVisibility(View.VISIBLE);
            UExistRequest uexistRequest = new UExistRequest();
            uexistRequest.setParameters(UExistRequest.Struct.LOGIN, etPhoneField.getText().toString());
            uexistRequest.setCallBack(new AbstractInvoker<UExistResponse>() {
                @Override
                public void onSuccess(final UExistResponse response) {
                    // An EXIST value of "false" means the number is free, so the dialog timer
                    // starts and an SMS code is requested for this number and device ID. Any other
                    // value is handled as an already-registered number.
                    if (response.getParameter(UExistResponse.Struct.EXIST).equals("false")) {
                        GetSMSRequest getSmsRequest = new GetSMSRequest();
                        startTimer();
                        getSmsRequest.setParameters(GetSMSRequest.Struct.PHONE_NUMBER, etPhoneField.getText().toString());
                        getSmsRequest.setParameters(GetSMSRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
                        Log.d(TAG, "ID:" + SUMApplication.app().getDeviceID());
                        getSmsRequest.setCallBack(new AbstractInvoker<GetSMSResponse>() {
                            @Override
                            public void onSuccess(GetSMSResponse response) {
                                Log.d(TAG, "REGSMS SUCCESS");
                            }

                            @Override
                            public void onError(GetSMSResponse response) {
                                Log.d(TAG, "REGSMS ERROR" + response.toString());
                            }
                        });
                        // The GetSMS callbacks only log; the code reaches the UI later, through
                        // the REGSMS broadcast or manual entry.
                        getSmsRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                    } else {
                        // isAdded guards the resource lookups and the dialog access if the
                        // fragment has already been detached when the reply arrives.
                        if (isAdded()) {
                            ivSendSmsIcon.setVisibility(View.VISIBLE);
                            pbSendSmsBar.setVisibility(View.GONE);
                            smsRegDialog.showResult(getResources().getString(R.string.mNoRegTitle));

                            // The handler is bound to the looper of the thread that creates it.
                            // The runnable posted after 2000 ms sends it an empty message, so the
                            // "already registered" result stays on screen for two seconds before
                            // the redirect.
                            final Handler h = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    smsRegDialog.dismiss();
                                    SToast.showFast(getResources().getString(R.string.mNoRegTitle));

                                    // LoginActivity is started with SINGLE_TOP, a SOURCES extra
                                    // naming this class and loadPhoneFragment set to true; the
                                    // hosting activity is then finished.
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), LoginActivity.class);
                                    intent.putExtra("SOURCES", SignPhoneFragment.class.getSimpleName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("loadPhoneFragment", true);
                                    startActivity(intent);

                                    getActivity().finish();
                                    Log.d("LoadFragment", "sended true");
                                }
                            };

                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    h.sendEmptyMessage(0);
                                }
                            }, 2000L);
                        }
                    }
                }

                @Override
                public void onError(UExistResponse response) {
                    Log.d(TAG, "UEXIST ERROR" + response.toString());
                    // A server error restores the send icon, closes the dialog and shows a toast,
                    // through the same path the timeout uses.
                    onUserCheckFailed(R.string.server_error);
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    // Timeouts arrive on the request controller's thread, not the UI thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onUserCheckFailed(R.string.mNoInternetDiscription);
                            }
                        });
                    }
                }
            });
            uexistRequest.setWaitingTime(5000L);
            uexistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());

        } else {
            etPhoneField.setBackgroundResource(R.drawable.rowbg_error);
        }
    }

    /**
     * Shared by the send button and the mTvUnReceiveSms text view, so tapping the text sends the
     * request again with the same number.
     */
    View.OnClickListener sendSmsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPhoneNumber(etPhoneField.getText().toString())) {
                // The dialog is built once and shown again on later taps. The wait text is set
                // after show because changeDialogText ignores a dialog that is not showing.
                if (smsRegDialog == null) {
                    smsRegDialog = new SmsRegDialog(getActivity(), btnSendSms, pbSendSmsBar, ivSendSmsIcon);
                    smsRegDialog.show();
                    changeDialogText(SUMApplication.app().getResources().getString(R.string.mWaitCode));
                } else if (!smsRegDialog.isShowing()) {
                    smsRegDialog.show();
                    changeDialogText(SUMApplication.app().getResources().getString(R.string.mWaitCode));
                }
                sendSmsRequest();
            }else {
                // Reached when the watcher left the button enabled for a short, incomplete number.
                SToast.showFast(getString(R.string.mIncorrectPhone));
            }
        }
    };

    View.OnTouchListener etPhoneFieldLister = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger-up event opens the number dialog. Returning false lets the EditText
            // still handle the touch itself, including focus and cursor placement.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                createPhoneDialog();
            }
            return false;
        }
    };

    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The error state needs both an invalid number and more than 11 characters, so partial
            // input keeps the button enabled while typing. "+12345" (6 characters) stays enabled
            // and is rejected later by sendSmsListener. "+12345678901234567" (17 digits) fails the
            // 15-digit limit and disables the button.
            if (!isPhoneNumber(etPhoneField.getText().toString()) && etPhoneField.getText().toString().length() > 11) {
                etPhoneField.setBackgroundResource(R.drawable.rowbg_error);
                btnSendSms.setClickable(false);
                btnSendSms.setBackgroundResource(R.drawable.btnbg_off);
                btnSendSms.setEnabled(false);
            } else {
                btnSendSms.setEnabled(true);
                btnSendSms.setClickable(true);
                btnSendSms.setBackgroundResource(R.drawable.rowbtnbg);
                etPhoneField.setBackgroundResource(R.drawable.rowbg);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Sends the typed number, the device ID and the typed code. The progress/ok pair switches to
     * progress just before execute and back in every callback.
     */
    View.OnClickListener verifyBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CheckSMSRequest checkSmsRequest = new CheckSMSRequest();
            checkSmsRequest.setParameters(CheckSMSRequest.Struct.PHONE_NUMBER, etPhoneField.getText().toString());
            checkSmsRequest.setParameters(CheckSMSRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
            checkSmsRequest.setParameters(CheckSMSRequest.Struct.SMS_PIN, etSmsVerifyNumber.getText().toString());
            checkSmsRequest.setCallBack(new AbstractInvoker<CheckSMSResponse>() {
                @Override
                public void onSuccess(CheckSMSResponse response) {
                    Log.d(TAG, "CHECK SMS SUCCESS");
                    // The welcome activity opens only when the views are still bound; the null
                    // checks skip the whole step otherwise.
                    if (mOkImage != null && mOkProgress != null) {
                        mOkProgress.setVisibility(View.GONE);
                        mOkImage.setVisibility(View.VISIBLE);
                        startNextRegAcivity();
                    }
                }

                @Override
                public void onError(CheckSMSResponse response) {
                    Log.d(TAG, "CHECK SMS ERROR" + response.toString());
                    // getActivity is checked first because the toasts below need resources from an
                    // attached fragment.
                    if (getActivity() != null) {
                        if (mOkImage != null && mOkProgress != null) {
                            mOkProgress.setVisibility(View.GONE);
                            mOkImage.setVisibility(View.VISIBLE);
                        }
                        // The server's COMMENT decides the toast: "InvalidSMSPin" gives
                        // mNoPinCode, "Blocked" gives mErrors, any other text gives
                        // mSmsRegErrorMsg, and a missing comment is shown as a connection problem.
                        String comment = response.getParameter(CheckSMSResponse.Struct.COMMENT);
                        if (comment != null) {
                            if (comment.contentEquals("InvalidSMSPin")) {
                                SToast.showFast(getResources().getString(R.string.mNoPinCode));
                            } else {
                                if (comment.equals("Blocked")) {
                                    SToast.showFast(getResources().getString(R.string.mErrors));
                                    Log.d(TAG, response.toString());
                                } else {
                                    SToast.showFast(getResources().getString(R.string.mSmsRegErrorMsg));
                                    Log.d(TAG, response.toString());
                                }

                            }
                        } else {
                            SToast.showFast(getResources().getString(R.string.mNoInternetDiscription));
                       }
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    // Timeouts arrive on the request controller's thread, not the UI thread.
                    if (getActivity() != null) {
                        // The views change and the toast shows on the UI thread; the getActivity
                        // check keeps this from running once the fragment has detached.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mOkProgress.setVisibility(View.GONE);
                                mOkImage.setVisibility(View.VISIBLE);
                                SToast.showFast(getResources().getString(R.string.mNoInternetDiscription));
                            }
                        });
                    }
                }
            });
            Log.d(TAG, checkSmsRequest.toString());
            mOkProgress.setVisibility(View.VISIBLE);
            mOkImage.setVisibility(View.GONE);
            checkSmsRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        }
    };

    TextWatcher smsVerifyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fewer than five characters disables verify and shows the error background; five or
            // more enables it. Below five it also restores the send icon over its progress bar.
            if (etSmsVerifyNumber.getText().toString().length() < 5) {
                ivSendSmsIcon.setVisibility(View.VISIBLE);
                pbSendSmsBar.setVisibility(View.GONE);

                etSmsVerifyNumber.setBackgroundResource(R.drawable.rowbg_error);
                btnSendRegData.setBackgroundResource(R.drawable.btn_off);
                btnSendRegData.setEnabled(false);
                btnSendRegData.setClickable(false);
            } else {
                etSmsVerifyNumber.setBackgroundResource(R.drawable.rowbg);
                btnSendRegData.setBackgroundResource(R.drawable.btnregbgstyle);
                btnSendRegData.setEnabled(true);
                btnSendRegData.setClickable(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Passes the typed code as "smspin" and the number as "tel_number". This fragment's activity
     * is not finished, so it stays behind the welcome screen.
     */
    public void startNextRegAcivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SignPhoneWelcomeActivity.class);
            intent.putExtra("smspin", etSmsVerifyNumber.getText().toString());
            intent.putExtra("tel_number", etPhoneField.getText().toString());
            getActivity().startActivity(intent);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration made in onViewCreated; the null check covers a view destroyed
        // before the receiver was created.
        if (brGetSmsContent != null)
            getActivity().unregisterReceiver(brGetSmsContent);
    }

    public boolean isPhoneNumber(String text) {
        // Requires a single leading "+" and then 9 to 15 digits, with no spaces or other
        // characters. "+123456789" (10 characters) matches; "+12345678" has only 8 digits and
        // fails.
        Pattern p = Pattern.compile("^[+]{1}[0-9]{9,15}$");
        Matcher m = p.matcher(text);

        return m.matches();
    }

    /**
     * Shared failure path for the existence check. It restores the send icon, closes the dialog if
     * it is open and shows the given message, all only while the fragment is added.
     */
    private void onUserCheckFailed(int messageRes) {
        if (isAdded()) {
            ivSendSmsIcon.setVisibility(View.VISIBLE);
            pbSendSmsBar.setVisibility(View.GONE);
            if (smsRegDialog != null && smsRegDialog.isShowing()) {
                smsRegDialog.dismiss();
            }
            SToast.showFast(getResources().getString(messageRes));
        }
    }

    /**
     * Does nothing unless the dialog exists and is showing, so callers must show it first.
     */
    private void changeDialogText(String text) {
        if (smsRegDialog!=null&&smsRegDialog.isShowing()){
            smsRegDialog.changeText(text);
        }
    }

    /**
     * Same guard as changeDialogText; called when the number turns out to be free, just before the
     * SMS is requested.
     */
    private void startTimer(){
        if (smsRegDialog!=null&&smsRegDialog.isShowing()){
            smsRegDialog.startTimer();
        }
    }

}
