/*
 * Validates a magic word and a hint as the user types and enables the Next button only when both
 * pass and the caller has reported the previous step as correct. Each keystroke goes from
 * MyTextWatcher to a per-field handler, which sets its flag and icon and then calls
 * mAllDataHandler to recompute the button and informer from all three flags. Clicking Next
 * launches whichever activity class was set through setNextClassLoad, with both entered texts.
 */
package im.sum.viewer.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.sum.static_data.KeyboardUtils;
import im.sum.viewer.SToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagicWordView extends LinearLayout {
    View view;
    private EditText
            mEtMagicWord,
            mEtMagicHint;
    private TextView mTvInformer;
    private ImageView
            mIvInformer,
            mIvMagicWordInformer,
            mIvMagicHintInformer;
    private Button mBtnNext;

    /**
     * The three flags start false and are the only inputs to mAllDataHandler; each is written only
     * by its own handler or setter.
     */
    private boolean isSuperPassValid;
    private boolean isHintValid;
    private boolean isCorrectPrev;

    /**
     * Target activity for Next; stays null until setNextClassLoad is called, and clicking Next
     * before that throws.
     */
    private Class nextActivity;

    public MagicWordView(Context context) {
        super(context);
        // initViews must run before initListeners, because the listeners are attached to fields
        // that initViews assigns.
        initViews();
        initListeners();

    }

    public MagicWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initListeners();
    }

    public MagicWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        initListeners();
    }

    private void initListeners() {
        mEtMagicWord.addTextChangedListener(new MyTextWatcher(mEtMagicWord));
        mEtMagicHint.addTextChangedListener(new MyTextWatcher(mEtMagicHint));
        mBtnNext.setOnClickListener(nextActivityListener);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.magic_word_layout, this, true);

        mIvInformer = (ImageView) view.findViewById(R.id.iv_informer);
        mTvInformer = (TextView) view.findViewById(R.id.tv_informer);
        mEtMagicWord = (EditText) view.findViewById(R.id.et_magic_word);
        mEtMagicHint = (EditText) view.findViewById(R.id.et_magic_hint);
        mIvMagicWordInformer = (ImageView) view.findViewById(R.id.iv_magic_word_informer);
        mIvMagicHintInformer = (ImageView) view.findViewById(R.id.iv_magic_hint_informer);
        mBtnNext = (Button) view.findViewById(R.id.button_next);
    }

    /**
     * Runs on every edit of the word field, so the icon shows success or error from the first
     * keystroke onward.
     */
    private void mMagicWordHandler(String magicWord) {
        if (isMagicWordCorrect(magicWord)) {
            mIvMagicWordInformer.setImageResource(R.drawable.input_success);
            mIvMagicWordInformer.setVisibility(VISIBLE);
            isSuperPassValid = true;
        } else {
            mIvMagicWordInformer.setImageResource(R.drawable.input_error);
            mIvMagicWordInformer.setVisibility(VISIBLE);
            isSuperPassValid = false;
        }
        mAllDataHandler();
    }

    private void mMagicHintHandler(String magicHint) {
        if (isMagicHintCorrect(magicHint)) {
            mIvMagicHintInformer.setImageResource(R.drawable.input_success);
            mIvMagicHintInformer.setVisibility(VISIBLE);
            isHintValid = true;
        } else {
            mIvMagicHintInformer.setImageResource(R.drawable.input_error);
            mIvMagicHintInformer.setVisibility(VISIBLE);
            isHintValid = false;
        }
        mAllDataHandler();
    }

    /**
     * The button is enabled only when all three flags are true; with both fields valid but no
     * confirmation from setCorrectPrev, the informer still shows the checked state while the
     * button stays disabled.
     */
    private void mAllDataHandler() {
        if (isHintValid & isSuperPassValid & isCorrectPrev) {
            mBtnNext.setEnabled(true);
            mIvInformer.setImageResource(R.drawable.forms_checked);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.form_checked));
            mTvInformer.setText(getContext().getString(R.string.one_key));
        } else if (isHintValid & isSuperPassValid) {
            mBtnNext.setEnabled(false);
            mIvInformer.setImageResource(R.drawable.forms_checked);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.form_checked));
            mTvInformer.setText(getContext().getString(R.string.one_key));
        } else if (isHintValid && isSuperPassValid) {
            SToast.showFast(getContext().getString(R.string.cannot_continue));
            mBtnNext.setEnabled(false);
        } else {
            mBtnNext.setEnabled(false);
            mIvInformer.setImageResource(R.drawable.forms_error);
            mTvInformer.setTextColor(getContext().getResources().getColor(R.color.form_error));
            mTvInformer.setText(getContext().getString(R.string.form_checked));
        }
    }

    /**
     * The regex counts characters, and . does not match line terminators, so for example "abc" (3)
     * fails, "abcd" (4) passes and a 33-character string fails.
     */
    public boolean isMagicWordCorrect(String testData) {
        Pattern p = Pattern.compile("^.{4,32}$");
        Matcher m = p.matcher(testData);
        return m.matches();

    }

    /**
     * Accepts 1 to 128 characters, so an empty hint is invalid, and a cleared field turns the icon
     * to error.
     */
    public boolean isMagicHintCorrect(String testData) {
        Pattern p = Pattern.compile("^.{1,128}$");
        Matcher m = p.matcher(testData);
        return m.matches();
    }

    /**
     * One watcher class serves both fields; it tells them apart by comparing view ids against the
     * two EditTexts.
     */
    class MyTextWatcher implements TextWatcher {

        EditText mEditText;

        public MyTextWatcher(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mEditText.getId() == mEtMagicWord.getId()) {
                mMagicWordHandler(charSequence.toString());
            }
            if (mEditText.getId() == mEtMagicHint.getId()) {
                mMagicHintHandler(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Recomputes the form state immediately, so the button reacts to the previous step without
     * waiting for another keystroke.
     */
    public void setCorrectPrev(boolean isCorrectPrev) {
        this.isCorrectPrev = isCorrectPrev;
        mAllDataHandler();
    }

    public void setNextClassLoad(Class cls) {
        nextActivity = cls;
    }

    private View.OnClickListener nextActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startNextActivity();

        }
    };

    /**
     * The check runs before the keyboard is hidden and the activity started, so a missing target
     * fails without side effects.
     */
    private void startNextActivity() {
        if (nextActivity == null) {
            throw new RuntimeException("Activity is not set to load");
        }
        // The cast requires the view's context to be an Activity; any other context throws
        // ClassCastException here.
        KeyboardUtils.hideKeyboard((Activity) getContext());
        Intent intent = SignWelcomeActivity.getInstance(getContext(),
                mEtMagicWord.getText().toString(),
                mEtMagicHint.getText().toString());
        // setClass replaces the target component of the intent built by
        // SignWelcomeActivity.getInstance, so its extras are kept but nextActivity is what
        // actually opens.
        intent.setClass(getContext(), nextActivity);
        getContext().startActivity(intent);
    }

    /**
     * The null check guards against calls made before initViews has assigned the field.
     */
    public void focusField() {
        if (mEtMagicWord != null) {
            mEtMagicWord.requestFocus();
        }
    }
}
