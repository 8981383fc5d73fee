/*
 * Guards the key setup flow with a number check: a random number is shown, the user enters it with
 * an on-screen digit pad, and a correct entry broadcasts a request for the set-key step. Each
 * digit button appends to one edit field. The field's text watcher switches the verify button and
 * the pad on or off. The verify listener compares the field with the stored number and clears it
 * on a mismatch, so the watcher resets both controls.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import im.sum.chat.R;

/**
 * Captcha step: the user has to type the shown number before the key can be set.
 */

public class KeyUntiBotBottomFragment extends Fragment {
    private Button btnOne;
    private Button btnTwo;
    private Button btnThree;
    private Button btnFour;
    private Button btnFive;
    private Button btnSix;
    private Button btnSeven;
    private Button btnEight;
    private Button btnNine;
    private Button btnZero;
    private Button btnKeyVerify;
    private EditText etUntiBotData;
    private TextView tvUntiBotData;
    private ImageView mIvInformer;
    private View view;
    /**
     * Number the user must reproduce; it is set once per onCreateView, so recreating the view
     * shows a new one.
     */
    private int capcha=0;
    private TextView mTvInformer;
    /**
     * Parent of the digit buttons; enableDisableView toggles this whole subtree at once.
     */
    private LinearLayout llButtonRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_content_keysetup_untibot_bottom, null);
        btnKeyVerify = (Button) view.findViewById(R.id.btnKeyVerify);
        etUntiBotData = (EditText) view.findViewById(R.id.etUntiBotData);
        tvUntiBotData = (TextView) view.findViewById(R.id.tvUntiBotData);
        btnOne = (Button) view.findViewById(R.id.btnOne);
        btnTwo = (Button) view.findViewById(R.id.btnTwo);
        btnThree = (Button) view.findViewById(R.id.btnThree);
        btnFour = (Button) view.findViewById(R.id.btnFour);
        btnFive = (Button) view.findViewById(R.id.btnFive);
        btnSix = (Button) view.findViewById(R.id.btnSix);
        btnSeven = (Button) view.findViewById(R.id.btnSeven);
        btnEight = (Button) view.findViewById(R.id.btnEight);
        btnNine = (Button) view.findViewById(R.id.btnNine);
        btnZero = (Button) view.findViewById(R.id.btnZero);

        mIvInformer = (ImageView) view.findViewById(R.id.iv_informer);
        mTvInformer = (TextView) view.findViewById(R.id.tv_informer);
        mTvInformer.setText(R.string.prepare_key_string);

        llButtonRootView = (LinearLayout)view.findViewById(R.id.layButtonRoot);

        // nextInt(901) yields 0..900, plus 99 gives 99..999, so the number has three digits except
        // for 99, which has two.
        capcha = randInt(99,999);
        // Concatenating with an empty string gives the same decimal text that the verify listener
        // later builds with Integer.toString.
        tvUntiBotData.setText(""+ capcha);

        // The shared click logic reads every button field at click time, so all ten lookups above
        // must be done before any click arrives.
        setListenerToNumericButton(btnOne);
        setListenerToNumericButton(btnTwo);
        setListenerToNumericButton(btnThree);
        setListenerToNumericButton(btnFour);
        setListenerToNumericButton(btnFive);
        setListenerToNumericButton(btnSix);
        setListenerToNumericButton(btnSeven);
        setListenerToNumericButton(btnEight);
        setListenerToNumericButton(btnNine);
        setListenerToNumericButton(btnZero);

        // Attached before any input, so the verify button's state follows every change, including
        // the clear after a wrong entry.
        etUntiBotData.addTextChangedListener(capchaEditTextListener);

        btnKeyVerify.setOnClickListener(verifyButtonListener);


        return view;
    }

    /**
     * Because the digit pad and the clear both replace the whole text via setText, count here
     * equals the new text length: going from "12" to "123" gives count 3, clearing gives count 0.
     */
    TextWatcher capchaEditTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Three digits fill the answer, so the pad is disabled to stop further input.
            if (count == 3){
                enableDisableView(llButtonRootView, false);
            }
            // Any text enables verify with the enabled background; an empty field, as after a
            // wrong guess is cleared, disables it and swaps to the disabled background.
            if (count > 0){
                btnKeyVerify.setEnabled(true);
                btnKeyVerify.setBackgroundResource(R.drawable.btn_background_enable);
            } else {
                btnKeyVerify.setEnabled(false);
                btnKeyVerify.setBackgroundResource(R.drawable.btn_background_disable);
            }

            // Below three digits the pad is re-enabled, which undoes the lock after the field is
            // cleared.
            if (count < 3) {
                enableDisableView(llButtonRootView, true);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Listeners for the Numeric Buttons
    private void setListenerToNumericButton(final Button btn) {

        // Each button gets its own listener, which finds its digit by comparing the clicked view's
        // id with each button's id and appends that digit; the setText call then triggers the
        // watcher.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == btnOne.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "1");
                }
                if (v.getId() == btnTwo.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "2");
                }
                if (v.getId() == btnThree.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "3");
                }
                if (v.getId() == btnFour.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "4");
                }
                if (v.getId() == btnFive.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "5");
                }
                if (v.getId() == btnSix.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "6");
                }
                if (v.getId() == btnSeven.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "7");
                }
                if (v.getId() == btnEight.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "8");
                }
                if (v.getId() == btnNine.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "9");
                }
                if (v.getId() == btnZero.getId()) {
                    etUntiBotData.setText((etUntiBotData.getText().toString()) + "0");
                }
            }
        });

    }

    View.OnClickListener verifyButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exact string match against the shown number; extra digits or leading zeros fail.
            if (etUntiBotData.getText().toString().equals(Integer.toString(capcha))){
                // The broadcast carries the extra telling KeySetupActivity to load the set-key
                // fragment; this fragment does not switch screens itself.
                getActivity().sendBroadcast(new Intent(KeySetupActivity.BROADCAST_FILTER_KEY_FRAGMENT_CHANGER).putExtra(KeySetupActivity.BROADCAST_ACTION_FRAGMENT_CHANGER,
                        KeySetupActivity.LOAD_SET_KEY_FRAGMENT));
            } else {
                // Clearing fires the watcher with count 0, which disables verify and re-enables
                // the pad for a new try.
                etUntiBotData.setText("");
            }
        }
    };

    /**
     * Returns a value in [min, max] inclusive; max must be at least min, since nextInt rejects a
     * bound that is not positive.
     */
    private int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Applies enabled to the view and recursively to every descendant, so buttons nested in
     * sub-layouts are switched too.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) view;

            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

}
