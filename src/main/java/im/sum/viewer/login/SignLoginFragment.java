/*
 * Drives a sign-up screen where the user picks a login and enters a password twice. Text watchers
 * and focus, touch and editor-action listeners pass each field to the validators. A login that
 * passes the local rules is sent over the register connection as a UExistRequest, and the reply
 * marks it free or taken. Two flags, isLoginValid and isPasswordValid, hold the state the handlers
 * share, and mCheckSubmitStatus combines them with the recommended check box to decide whether
 * submit is enabled. Ticking that box instead routes the user on to MagicWordView, and confirmed
 * values are copied into StaticData for the steps that follow.
 */
package im.sum.viewer.login;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import im.sum.R;
import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AccountConnections;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.static_data.KeyboardUtils;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.OkDialogExtended;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignLoginFragment extends Fragment {

    private String TAG = SignLoginFragment.class.getSimpleName();

    /**
     * These fields are set by ButterKnife.bind in onCreateView and cleared by unbind in
     * onDestroyView, so any code that can run outside that window checks for null or for an
     * attached activity first.
     */
    @BindView(R.id.submit)              Button               mSubmit;
    @BindView(R.id.recommended)         CheckBox             mRecommended;
    @BindView(R.id.moreAboutSuperpass)  ImageView            mMoreAboutSuperpass;
    @BindView(R.id.iv_login_informer)   ImageView            mIvLoginInformer;
    @BindView(R.id.iv_pass_first)       ImageView            mIvPassFirstInfromer;
    @BindView(R.id.iv_pass_second)      ImageView            mIvPassSecondInformer;
    @BindView(R.id.et_login)            EditText             mEtLogin;
    @BindView(R.id.et_password)         EditText             mEtPassword;
    @BindView(R.id.et_pass_retype)      EditText             mEtPassRetype;
    @BindView(R.id.system_message)          TextView             systemMessage;
    @BindView(R.id.system_message_icon)       ImageView            systemMessageIcon;
    @BindView(R.id.progress_login)      ProgressBar          mProgressLogin;
    @BindView(R.id.magic_word)          MagicWordView        mMagicWordView;

    /**
     * These hold the results of the last login and password checks. Every handler reads them, and
     * submit is enabled only while both are true and the recommended box is unticked.
     */
    private boolean              isLoginValid              = false;
    private boolean              isPasswordValid           = false;

    private OkDialogExtended dialog;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the inflated view is returned unattached and the Fragment framework
        // places it in the container.
        View view = inflater.inflate(R.layout.fragment_sign_password, null);
        unbinder = ButterKnife.bind(this, view);

        // These IME actions decide which branch of each editor listener fires: Done on the login
        // and retype fields, Next on the password field.
        mEtLogin.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEtPassRetype.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mEtLogin.addTextChangedListener(new CustomTextWatcher(mEtLogin));
        mEtPassword.addTextChangedListener(new CustomTextWatcher(mEtPassword));
        mEtPassRetype.addTextChangedListener(new CustomTextWatcher(mEtPassRetype));

        // The listener fields are assigned in field initializers, which run when the fragment is
        // constructed, so they already exist here.
        mEtLogin.setOnFocusChangeListener(loginFocusListener);
        mEtLogin.setOnEditorActionListener(loginEditorListener);

        mEtPassword.setOnFocusChangeListener(passFocusListener);
        mEtPassword.setOnEditorActionListener(passOnEditorListener);
        mEtPassword.setOnTouchListener(passOnTouchListener);

        mEtPassRetype.setOnFocusChangeListener(passRetypeFocus);
        mEtPassRetype.setOnEditorActionListener(passRetypeEditorListener);

        // MagicWordView is told which activity comes next and starts disabled; only ticking the
        // recommended box enables it.
        mMagicWordView.setNextClassLoad(SignWelcomeActivity.class);

        dialog = new OkDialogExtended(getActivity(), getString(R.string.pass_requirements), getString(R.string.requirements));

        SUMApplication.enableDisableView(mMagicWordView, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, late callbacks such as the login check's onSuccess see mEtLogin as null.
        unbinder.unbind();
    }

    /**
     * Gaining focus clears the password and its validity, so the retype must be matched again.
     * Because the text has just been emptied, the check below finds it empty and shows the prompt.
     */
    View.OnFocusChangeListener passFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                isPasswordValid = false;
                mEtPassword.setText("");
                mIvPassFirstInfromer.setVisibility(View.INVISIBLE);
                mIvPassSecondInformer.setVisibility(View.INVISIBLE);
                mCheckSubmitStatus();

                if(mEtPassword.getText().length() == 0) {
                    mEnterFields();
                }
            }
        }
    };

    /**
     * The retype field is cleared on focus only while either check has failed; once both are
     * valid, returning to it keeps its text.
     */
    View.OnFocusChangeListener passRetypeFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                if(!isPasswordValid || !isLoginValid) {
                    isPasswordValid = false;
                    mEtPassRetype.setText("");
                    mIvPassFirstInfromer.setVisibility(View.INVISIBLE);
                    mIvPassSecondInformer.setVisibility(View.INVISIBLE);
                    mCheckSubmitStatus();
                }
            }
        }
    };

    View.OnFocusChangeListener loginFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When focus leaves the login field, an unconfirmed login is sent to the server if it
            // passes the local rules and is flagged at once if it does not; a confirmed login is
            // left alone.
            if(!hasFocus) {
                if(!isLoginValid && mEtLogin != null) {
                    String loginInput = mEtLogin.getText().toString();
                    if (isLoginCorrect(loginInput)) {
                            sendLoginCheckRequest();
                    } else {
                        mLoginInvalid();
                    }
                }
            }
        }
    };

    View.OnTouchListener passOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On finger up, the login check runs, so a login typed without pressing Done is still
            // verified. Returning false lets the field handle the touch normally.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                sendLoginCheckRequest();
            }
            return false;
        }
    };

    TextView.OnEditorActionListener passOnEditorListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Next on the password field refreshes submit, then runs the full password check,
            // which may mark the password valid.
            if(actionId == EditorInfo.IME_ACTION_NEXT){
                mCheckSubmitStatus();

                if (isLoginValid && isPasswordValid && mRecommended.isChecked()) {
                    mMagicWordView.setCorrectPrev(true);
                }

                mPasswordCheckHandler();
            }
            return false;
        }
    };

    TextView.OnEditorActionListener passRetypeEditorListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Accepts either a hardware Enter key or the Done action; event may be null for soft
            // keyboard actions, hence the null test.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {

                // The password check must run first, because it can set isPasswordValid, which the
                // test below reads.
                mPasswordCheckHandler();

                if (isLoginValid && isPasswordValid && mRecommended.isChecked()) {
                    mMagicWordView.setCorrectPrev(true);
                    mMoveDownAnimation();
                } else {
                    mMagicWordView.setCorrectPrev(false);
                }

                // With the box ticked, the user continues through MagicWordView, so submit stays
                // disabled; otherwise the usual rule decides.
                if (mRecommended.isChecked()) {
                    mSubmit.setEnabled(false);
                } else {
                    mCheckSubmitStatus();
                }
            }
            return false;
        }
    };

    TextView.OnEditorActionListener loginEditorListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Enter, Done or Next all trigger the server check. sendLoginCheckRequest itself skips
            // a login that is already confirmed or already shows a result icon.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                    actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                sendLoginCheckRequest();
            }
            return false;
        }
    };


    /**
     * Runs when the server reports the login as taken: it puts focus and the keyboard back on the
     * login field and shows the busy message. The activity check skips the update if the fragment
     * was detached before the reply arrived.
     */
    private void mLoginBusy() {
        if (getActivity()!=null && getResources()!=null) {

            Log.d(TAG, "BROADCAST_ACTION_REGISTER_LOGIN_INVALID received");

            mEtLogin.requestFocus();
            mProgressLogin.setVisibility(View.GONE);
            mIvLoginInformer.setImageResource(R.drawable.error);
            mIvLoginInformer.setVisibility(View.VISIBLE);
            isLoginValid = false;
            systemMessageIcon.setImageResource(R.drawable.red_alert_icon);
            systemMessage.setText(R.string.login_busy);
            systemMessage.setTextColor(getResources().getColor(R.color.red));

            showKeyBoard(mEtLogin);
        }
    }

    private void mValidLogin() {
        if (getActivity()!=null && getResources()!=null) {
            Log.d(TAG, "BROADCAST_ACTION_REGISTER_LOGIN_VALID received");
            mIvLoginInformer.setImageResource(R.drawable.correct);
            mIvLoginInformer.setVisibility(View.VISIBLE);

            isLoginValid = true;

            // Stored lowercased, the same form that was sent to the server and compared in
            // onSuccess.
            StaticData.regLogin = mEtLogin.getText().toString().toLowerCase();

            mProgressLogin.setVisibility(View.GONE);

            // If the password is still unconfirmed, focus moves to it; otherwise both checks have
            // now passed and the success state is shown.
            if (!isPasswordValid) {
                mEtPassword.requestFocus();
                showKeyBoard(mEtPassword);
                mEnterFields();
            } else {
                mAllDataCorrect();
            }
        }
    }

    private void mEnterFields() {
        systemMessageIcon.setImageResource(R.drawable.green_alert_icon);
        systemMessage.setText(getResources().getString(R.string.logreg_main_info_nopass_yet));
        systemMessage.setTextColor(getResources().getColor(R.color.check_green));
    }

    private void showKeyBoard(EditText edtView) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login check executes on this account's register client, which is resumed here each
        // time the screen returns.
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().
                resume(AccountConnections.ConnectionType.REGISTER);

        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().
                resume(AccountConnections.ConnectionType.AUTH);

        StaticData.isInTheRegisterNow = true;
    }

    public boolean isPasswordCorrect(String str)
    {
        // Accepts any 4 to 32 characters except line breaks, since '.' does not match them without
        // DOTALL. For example, "abcd" passes, while "abc" and a 33-character string fail.
        Pattern p = Pattern.compile("^.{4,32}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    public boolean isLoginCorrect(String login) {

        String text = login.toLowerCase();

        // The ternary binds loosest, so this reads (length ok && first char not a digit && last
        // char ok) ? syntax check : false. For example, "john.doe" passes all four, "abc-" fails
        // at the last-character test, and "7abc" fails at the digit test.
        return isLoginLength(text) && !isLoginFirstNumber(text) &&
                isLoginLastSymbol(text) ? isLoginSyntax(text) : false;
    }

    public boolean isLoginSyntax(String login) {

        String text = login.toLowerCase();

            // Finds a forbidden shape anywhere in the text: a leading dot, or, after at least one
            // character, two dots, two hyphens, ".-" or "-.". For example, "a..b" and "a.-b" are
            // found, while "a.b-c" is not.
            Pattern p = Pattern.compile("^\\.|.+(\\.{2,}|\\-{2,}|\\.\\-|\\-\\.)");

        Matcher m = p.matcher(text);
        boolean isOne = m.find();

        // matches() requires the whole string to be lowercase letters, digits, dots and hyphens,
        // so an empty string or one containing an underscore fails.
        Pattern textMain = Pattern.compile("([a-z0-9.-]{1,})");
        Matcher matcher = textMain.matcher(text);
        boolean textContain = matcher.matches();

        return !isOne && !isLoginFirstNumber(login) && textContain;
    }


    public boolean isLoginLength(String login){

        return login.length() < 4 || login.length() > 32 ? false : true;
    }

    public boolean isLoginFirstNumber(String login) {

        if (login.length() >= 1 ) {
            if (Character.isDigit(login.charAt(0))) {
                return true;
            }
        }

        return false;
    }

    public boolean isLoginLastSymbol(String login) {

        String text = login.toLowerCase();

        // The last character is inspected only for a valid length; shorter or longer input returns
        // true here and is rejected by isLoginLength instead.
        if (isLoginLength(text)) {

            String last = String.valueOf(text.charAt(text.length() - 1));
            if (last.equals(".") || last.equals("-")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares both password fields and sets each icon, the message and isPasswordValid. The
     * branches are tried in order: both too short, only the first short, only the second short,
     * both long enough but different, then equal and matching the pattern. For example, "abcd"
     * with "ab" reaches the third branch (tick on the first, error on the second), "abcd" with
     * "abce" reaches the mismatch branch, and "abcd" twice reaches mPassValid.
     */
    private void mPasswordCheckHandler() {

        String pass1 = mEtPassword.getText().toString();
        String pass2 = mEtPassRetype.getText().toString();

        final int PASS_MIN_LENGTH = 4;

        if (!isPasswordCorrect(pass1) && !isPasswordCorrect(pass2) &&
                            (pass1.length() < PASS_MIN_LENGTH || (pass2.length() < PASS_MIN_LENGTH))) {
            mPassIgnorInformerFirst();
            mPassIgnorInformerSecond();
            systemMessage.setText(R.string.pass_add_error);
            systemMessage.setTextColor(getResources().getColor(R.color.red));
        } else if (!isPasswordCorrect(pass1) && pass1.length() < PASS_MIN_LENGTH &&
                isPasswordCorrect(pass2) && pass2.length() >= PASS_MIN_LENGTH) {

            mPassIgnorInformerFirst();
            mPassValidInformerSecond();
            systemMessage.setText(R.string.pass_add_error);
            systemMessage.setTextColor(getResources().getColor(R.color.red));
        } else if (!isPasswordCorrect(pass2) && pass2.length() < PASS_MIN_LENGTH &&
                isPasswordCorrect(pass1) && pass1.length() >= PASS_MIN_LENGTH ) {

            mPassValidInformerFirst();
            mPassIgnorInformerSecond();
            systemMessage.setText(R.string.pass_add_error);
            systemMessage.setTextColor(getResources().getColor(R.color.red));
        } else if(!pass1.equals(pass2) && pass1.length() >= PASS_MIN_LENGTH &&
                                                        pass2.length() >= PASS_MIN_LENGTH) {
            mPassIgnorInformerFirst();
            mPassIgnorInformerSecond();
            systemMessage.setTextColor(getResources().getColor(R.color.red));
            systemMessage.setText(getResources().getString(R.string.pass_match));
        } else if(pass1.equals(pass2) && isPasswordCorrect(pass1)) {

            mPassValid();
        }
    }

    private void mPassValid() {

        // The first field's text becomes the registration password; it equals the retype at this
        // point.
        isPasswordValid = true;
        StaticData.regPassword = mEtPassword.getText().toString();
        mIvPassFirstInfromer.setImageResource(R.drawable.correct);
        mIvPassFirstInfromer.setVisibility(View.VISIBLE);
        mIvPassSecondInformer.setImageResource(R.drawable.correct);
        mIvPassSecondInformer.setVisibility(View.VISIBLE);
        Log.d("TEGG", "mPassValid");
        // A valid password becomes overall success only if the login was also confirmed; otherwise
        // the login error is shown again.
        if(isLoginValid) {
            mAllDataCorrect();
        } else {
            mLoginInvalid();
        }
    }

    /**
     * Shows the combined success message, lets MagicWordView treat the earlier steps as done, and
     * re-evaluates submit.
     */
    private void mAllDataCorrect() {
        systemMessageIcon.setImageResource(R.drawable.green_ok_icon);
        systemMessage.setTextColor(getResources().getColor(R.color.black));
        systemMessage.setText(getResources().getString(R.string.logreg_main_info_both_corr));
        mMagicWordView.setCorrectPrev(true);
        mCheckSubmitStatus();
    }

    /**
     * Each error helper clears isPasswordValid and rechecks submit, so one bad field is enough to
     * disable it.
     */
    private void mPassIgnorInformerSecond() {

        isPasswordValid = false;
        mIvPassSecondInformer.setImageResource(R.drawable.error);
        mIvPassSecondInformer.setVisibility(View.VISIBLE);
        systemMessageIcon.setImageResource(R.drawable.red_alert_icon);
        mMagicWordView.setCorrectPrev(false);
        mCheckSubmitStatus();
    }

    private void mPassIgnorInformerFirst() {

        isPasswordValid = false;
        mMagicWordView.setCorrectPrev(false);
        mIvPassFirstInfromer.setImageResource(R.drawable.error);
        mIvPassFirstInfromer.setVisibility(View.VISIBLE);
        systemMessageIcon.setImageResource(R.drawable.red_alert_icon);
        mCheckSubmitStatus();
    }

    /**
     * Changes only the icon; the error helper called in the same branch clears isPasswordValid.
     */
    private void mPassValidInformerFirst() {

        mIvPassFirstInfromer.setImageResource(R.drawable.correct);
        mIvPassFirstInfromer.setVisibility(View.VISIBLE);
    }

    private void mPassValidInformerSecond() {

        mIvPassSecondInformer.setImageResource(R.drawable.correct);
        mIvPassSecondInformer.setVisibility(View.VISIBLE);
    }

    /**
     * A lowercased login is sent only while no result icon shows and it is not yet confirmed. So
     * once a tick or error icon appears, the same login is not sent again until an edit hides the
     * icon.
     */
    private void sendLoginCheckRequest() {

        final String login =  mEtLogin.getText().toString().toLowerCase();

        if (mIvLoginInformer.getVisibility() != View.VISIBLE && !isLoginValid) {

            if (isLoginCorrect(login)) {

                Log.d("sendLog", "login send");
                UExistRequest uExistRequest = new UExistRequest();
                uExistRequest.setParameters(UExistRequest.Struct.LOGIN, login);
                uExistRequest.setCallBack(new AbstractInvoker<UExistResponse>() {
                    @Override
                    public void onSuccess(UExistResponse response) {
                        Log.d("UExistRequest", "Suc:" + response.toString());
                        // Replies arrive asynchronously, so a reply is dropped if the view is
                        // unbound or the login text changed since sending. For example, sending
                        // "anna" and then typing "annab" makes the "anna" reply return here, so it
                        // cannot mark the new text.
                        if (mEtLogin == null || !login.equals(mEtLogin.getText().toString().toLowerCase())) {
                            return;
                        }
                        if (!response.isExist()) {
                            mValidLogin();
                        } else {
                            mLoginBusy();
                        }
                    }

                    @Override
                    public void onError(UExistResponse response) {
                        Log.d("UExistRequest", "er:" + response.toString());
                        // Only the spinner is hidden; the informer stays hidden, so a later
                        // trigger sends the request again.
                        if (getActivity() != null) {
                            mProgressLogin.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onResponseTimeOut(AbstractJMessage response) {
                        Log.d("UExistRequest", "reqTime=" + response.toString());
                        // On timeout, the same message is executed again on the current register
                        // client, so each timeout re-sends the check.
                        response.execute(SUMApplication.app().getAccountManager().getCurrentAccount().
                                getConnections().getRegisterClient());
                    }
                });
                // The spinner replaces the icon while waiting; mValidLogin, mLoginBusy and onError
                // hide it again.
                mIvLoginInformer.setVisibility(View.GONE);
                mProgressLogin.setVisibility(View.VISIBLE);
                Log.d("UExistRequest", "req=" + uExistRequest.toString());
                uExistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().
                        getConnections().getRegisterClient());

            } else {
                mLoginInvalid();
                Log.d("sendLog", "login 321");
            }
        }
    }

    /**
     * Marks the login as locally wrong: it clears the flag and MagicWordView's readiness, shows
     * the error icon with the message from getLoginError, and rechecks submit.
     */
    private void mLoginInvalid() {

        String login = mEtLogin.getText().toString().toLowerCase();
        Log.d("sendLog", "login 313 " + login);

        isLoginValid = false;
        mProgressLogin.setVisibility(View.GONE);
        systemMessageIcon.setImageResource(R.drawable.red_alert_icon);
        systemMessage.setTextColor(Color.RED);
        systemMessage.setText(getLoginError(login));
        mIvLoginInformer.setImageResource(R.drawable.error);
        mIvLoginInformer.setVisibility(View.VISIBLE);
        mMagicWordView.setCorrectPrev(false);
        mCheckSubmitStatus();
    }

    /**
     * Chooses the message in order: a login that is exactly "." or starts with a digit comes
     * first, then a length outside 4 to 32; anything else gets the general syntax message.
     */
    private String getLoginError(String login) {

        if (login.length() >= 1 && ".".equals(login)) {
            return getString(R.string.login_should_not_have_first_dot);
        }

        if (isLoginFirstNumber(login)) {
            return getString(R.string.login_should_not_have_first_dot);
        }

        if (!isLoginLength(login)) {
            return getString(R.string.logreg_main_info_wrong_login_syntax);
        }

        if (!isLoginSyntax(login)) {
        }

        return getString(R.string.logreg_main_info_wrong_login_syntax);
    }

    /**
     * This is where submit's state is derived. With both checks passed and the box unticked,
     * submit is enabled and the recommended box and MagicWordView are locked, so the two routes
     * cannot both be taken. With the box ticked, or with any check failing, submit stays disabled.
     */
    private void mCheckSubmitStatus() {
        if (isLoginValid && isPasswordValid) {
            Log.d("TEGG", "all correct");
            if (mRecommended.isChecked()) {
                mSubmit.setEnabled(false);
            } else {
                mSubmit.setEnabled(true);
                mRecommended.setEnabled(false);
                SUMApplication.enableDisableView(mMagicWordView, false);
            }
        } else {
            mSubmit.setEnabled(false);
            Log.d("TEGG", "not correct");
        }
    }

    /**
     * Precondition: the host activity's layout contains R.id.signinScrollView, otherwise the
     * cast result is null.
     */
    private void mMoveDownAnimation() {
        if (isLoginValid && isPasswordValid) {
            mEtPassRetype.clearFocus();
            mEtLogin.clearFocus();
            mEtPassRetype.clearFocus();
            systemMessageIcon.setImageResource(R.drawable.green_ok_icon);
            systemMessage.setText(getResources().getString(R.string.logreg_main_info_both_corr));
            final ScrollView signinScrollView = (ScrollView) getActivity().findViewById(R.id.signinScrollView);
            // Posting runs the scroll and focus on a later pass of the UI thread; the 400-pixel
            // scroll brings MagicWordView into view.
            signinScrollView.post(new Runnable() {
                @Override
                public void run() {
                    signinScrollView.smoothScrollBy(0, 400);
                    mMagicWordView.focusField();
                }
            });

            Log.d("regTest", "456");
            // Records the choice for the following screens: the login, a pin of "none" and the
            // type "pass".
            StaticData.regLogin = mEtLogin.getText().toString().toLowerCase();
            StaticData.regPin = "none";
            StaticData.regType = "pass";
        }
    }

    private void mRemoveLoginInformers() {

        mIvLoginInformer.setVisibility(View.GONE);
    }

    @OnClick({R.id.recommended, R.id.row_recommended})
    public void onRecommended(View v) {

        CheckBox mButton = mRecommended;

        // a click on the row toggles the check box itself
        if (v instanceof LinearLayout) {
            mButton.setChecked(!mRecommended.isChecked());
        }

        // A direct click on the box has already toggled it, so in both cases isChecked is the new
        // state.
        boolean isChecked = mButton.isChecked();

        SUMApplication.enableDisableView(mMagicWordView, isChecked);

        // With both fields valid, ticking disables submit and moves on to MagicWordView, while
        // unticking re-enables submit. Without both, the tick is undone and a toast explains why.
        if(isLoginValid && isPasswordValid) {
            if (isLoginValid && isPasswordValid && isChecked) {
                mSubmit.setEnabled(!isChecked);
                mMagicWordView.setCorrectPrev(true);
                mMoveDownAnimation();
            } else if(isLoginValid && isPasswordValid && !isChecked) {
                mSubmit.setEnabled(true);
            } else {
                mMagicWordView.setCorrectPrev(false);
            }
        } else {
            mDisableCorrect();
            SToast.show(getString(R.string.logreg_option_without_both_fields_filled));
        }
    }

    private void mDisableCorrect() {
        mSubmit.setEnabled(false);
        mRecommended.setChecked(false);
        SUMApplication.enableDisableView(mMagicWordView, false);
    }

    @OnClick(R.id.moreAboutSuperpass)
    public void onMoreInfo(View v) {

        dialog.show();
    }

    @OnClick(R.id.submit)
    public void onSubmit(View view) {

        // Hides the keyboard and opens SignWelcomeActivity with two fixed "0000" arguments;
        // nothing happens while the fragment is detached.
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
            getActivity().startActivity(
                    SignWelcomeActivity.getInstance(getActivity(), "0000", "0000"));
        }
    }

    /**
     * There is one watcher per field, told apart by view id. Login edits reset its confirmation
     * and recheck its characters, while edits to either password field rerun the full password
     * check on each change.
     */
    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;

        public CustomTextWatcher(EditText e){
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any login edit voids the server confirmation, so submit is disabled and the icon
            // hidden until the next check. Only the character rules run here; for example, "ab" is
            // well formed, so it gets the neutral hint and its length is judged later.
            if (mEditText.getId() == mEtLogin.getId()) {
                isLoginValid = false;
                mMagicWordView.setCorrectPrev(false);
                mSubmit.setEnabled(false);
                mRemoveLoginInformers();
                String loginInput = mEtLogin.getText().toString().toLowerCase();
                if (!isLoginSyntax(loginInput)) {
                    mLoginInvalid();
                } else {
                    mEnterFields();
                    mRemoveLoginInformers();
                }
            } else {
                mPasswordCheckHandler();
            }
        }
        public void afterTextChanged(Editable s) { }
    }
}
