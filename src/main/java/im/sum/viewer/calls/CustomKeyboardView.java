/*
 * Runs the dial pad of a calling screen: it keeps a phone-number text field in step with key
 * presses, deletions and a long press on zero. Each key click turns into one character that is
 * inserted at the caret, and the first key on an empty field puts a plus sign in front. Every text
 * change shows or hides the delete button, price row and country label and, when digits are
 * present, requests a per-destination rate and country from the account's auth client. The call
 * button checks the number's length before starting an outgoing call. Views come from ButterKnife
 * binding in the constructor, so every handler needs that binding to have run.
 */
package im.sum.viewer.calls;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.billing.GetRateRequest;
import im.sum.data_types.api.billing.GetRateResponse;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.R;
import im.sum.viewer.SToast;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class CustomKeyboardView {
    
    /**
     * Log tag built from the simple class name.
     */
    private static final String TAG = CustomKeyboardView.class.getSimpleName();
    
    /**
     * Each key is a LinearLayout whose first two children are read as TextViews by keyboardTouch.
     */
    @BindView(R.id.number_1)
    LinearLayout number_1;
    @BindView(R.id.number_2)
    LinearLayout number_2;
    @BindView(R.id.number_3)
    LinearLayout number_3;
    @BindView(R.id.number_4)
    LinearLayout number_4;
    @BindView(R.id.number_5)
    LinearLayout number_5;
    @BindView(R.id.number_6)
    LinearLayout number_6;
    @BindView(R.id.number_7)
    LinearLayout number_7;
    @BindView(R.id.number_8)
    LinearLayout number_8;
    @BindView(R.id.number_9)
    LinearLayout number_9;
    @BindView(R.id.number_0)
    LinearLayout number_0;
    @BindView(R.id.number_star)
    LinearLayout number_star;
    @BindView(R.id.number_diez)
    LinearLayout number_diez;
    @BindView(R.id.linear_price)
    LinearLayout linearPrice;
    @BindView(R.id.makeNumber)
    EditText mNumber;
    @BindView(R.id.mBalance)
    TextView mBalance;
    @BindView(R.id.rate)
    TextView mRate;
    @BindView(R.id.country)
    TextView mCountry;
    @BindView(R.id.addContactBtn)
    Button addContactBtn;
    @BindView(R.id.delNumberBtn)
    Button delNumberBtn;
    @BindView(R.id.callBtn)
    Button callBtn;

    /**
     * Binding happens here, so all annotated fields and listeners are ready as soon as the
     * constructor returns.
     */
    public CustomKeyboardView(View view) {
        ButterKnife.bind(this, view);
    }

    /**
     * Removes the character just before the caret and puts the caret where that character was.
     * With the caret at the end, the last character goes; for example "+12345" with the caret at 3
     * becomes "+1345" with the caret at 2. With the caret at 0, the field is left unchanged. The
     * parameter shadows the field, so this.mNumber is the EditText.
     */
    private String deleteOneSymbol(String mNumber){
        String string = "";
        if (mNumber != null && mNumber.length() != 0){
            int caret = this.mNumber.getSelectionEnd();
            Log.d("caret", "" + caret);
            if (caret == mNumber.length()){
                string = mNumber.substring(0, mNumber.length()-1);
                this.mNumber.setText(string);
                this.mNumber.setSelection(string.length());
            }else if (caret < mNumber.length() && caret != 0){
                string = mNumber.substring(0,caret-1).concat(mNumber.substring(caret));
                this.mNumber.setText(string);
                this.mNumber.setSelection(caret-1);
            }else if (caret == 0){
                string = "";
            }
        }else string = "";
        return string;
    }

    /**
     * Drops the last two characters; the string must have at least two.
     */
    private String deleteTwoSymbol(String mNumber){
        return mNumber.substring(0,mNumber.length()-2);
    }

    @OnClick(R.id.callBtn)
    public void outgoingCallClick(View view) {
        String incomingNumber = "+" + StringUtils.replaceNonDigits("+" + mNumber.getText().toString());
        Log.d(TAG, "number: " + incomingNumber + ", len: " + incomingNumber.length());
        if (incomingNumber.isEmpty()) {
            Log.d(TAG, "number string is empty");
        } else {
            if (incomingNumber.length() < 7) {
                Log.d(TAG, "Number is too short");
                SToast.showFast(SUMApplication.app().getString(R.string.error_call_failed));
            } else if (incomingNumber.length() > 17) {
                Log.d(TAG, "Number is too long");
                SToast.showFast(SUMApplication.app().getString(R.string.error_call_failed));
            } else {
                SUMApplication.app().startActivity(AudioCallActivity.getSipOutIntent(incomingNumber, getClass()));
            }
        }
    }

    @OnClick(R.id.delNumberBtn)
    public void clickDelete(){
        String string = mNumber.getText().toString();
        String str;
        if (string.length() != 0){

            if (string.length() == 5 || string.length()==9){str = Character.toString(string.charAt(string.length()-2));}
            else {str = Character.toString(string.charAt(string.length()-1));}

            if (str.equals(")") || str.equals("(")){

                mNumber.setText(deleteTwoSymbol(string));
                mNumber.setSelection(mNumber.length());

            }else {

                deleteOneSymbol(string);

            }
        }
    }

    @OnTextChanged(R.id.makeNumber)
    public void onTextChanged(CharSequence text, int start,
                              int before, int count) {

        if (count == 0){
            delNumberBtn.setVisibility(View.INVISIBLE);
            linearPrice.setVisibility(View.GONE);
            callBtn.setBackgroundColor(Color.parseColor("#bcb8cb"));
        }

        if (count != 0){
            callBtn.setBackgroundResource(R.drawable.keyboard);
        }

        // Visibility and the rate lookup are based on the filtered digits, not the raw text.
        String phoneNumber = StringUtils.replaceNonDigits(mNumber.getText().toString());


        if (phoneNumber.length()>0){
            mCountry.setVisibility(View.VISIBLE);
            linearPrice.setVisibility(View.VISIBLE);
            delNumberBtn.setVisibility(View.VISIBLE);
            getRate(phoneNumber);
        }else {mCountry.setVisibility(View.INVISIBLE);}


    }

    /**
     * Sends a rate request for the digits on each text change. The callback writes the rate with a
     * euro suffix, "0€" when missing, and the country followed by two spaces, or an empty string
     * when missing.
     */
    private void getRate(String phoneNumber){
        GetRateRequest parameters = new GetRateRequest();
        parameters.setDestination(phoneNumber);
        parameters.setCallBack(new AbstractInvoker<GetRateResponse>(){
            @Override
            public void onSuccess(GetRateResponse data) {
                super.onSuccess(data);
                String rate = data.getRate();
                String country = data.getCountry();
                if (rate != null){
                    mRate.setText(rate + "€");
                }else mRate.setText("0€");
                if (country != null){
                    mCountry.setText(data.getCountry() + "  ");
                }else mCountry.setText("");

            }
        });
        parameters.execute(SUMApplication.app().getCurrentAccount().getConnections().getAuthClient());
    }

    @OnTouch({ R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
    R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_star, R.id.number_0, R.id.number_diez,})
    public boolean keyboardTouch(View view, android.view.MotionEvent event) {
            TextView text_number = (TextView)((LinearLayout)view).getChildAt(0);
            TextView text_letters = (TextView)((LinearLayout)view).getChildAt(1);

        if (event.getAction() == MotionEvent.ACTION_DOWN){
            view.setBackgroundColor(Color.parseColor("#ff831e"));
            text_number.setTextColor(Color.parseColor("#ffffff"));
            text_letters.setTextColor(Color.parseColor("#ffffff"));

        }
        if (event.getAction() == MotionEvent.ACTION_UP){
            view.setBackgroundColor(Color.parseColor("#e1dfe9"));
            text_number.setTextColor(Color.parseColor("#36353b"));
            text_letters.setTextColor(Color.parseColor("#918e99"));

        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL){
            view.setBackgroundColor(Color.parseColor("#e1dfe9"));
            text_number.setTextColor(Color.parseColor("#36353b"));
            text_letters.setTextColor(Color.parseColor("#918e99"));
        }
        return false;
    }

    @OnLongClick(R.id.number_0)
    public boolean onClick(View v) {
        switch (v.getId()) {

            case R.id.number_0:
                addKeyIntoNumber("+");
                return true;

        }
        return false;
    }

    @OnClick({R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6,
            R.id.number_7, R.id.number_8, R.id.number_9, R.id.number_star, R.id.number_0, R.id.number_diez
    })
    public void keyboardClick(View view) {
        String discount ;
        if (view.getId() == number_1.getId()){
            discount = "1";
            checkPhoneFiled(discount);

        }else if (view.getId() == number_2.getId()){
            discount = "2";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_3.getId()){
            discount = "3";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_4.getId()){
            discount = "4";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_5.getId()){
            discount = "5";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_6.getId()){
            discount = "6";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_7.getId()){
            discount = "7";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_8.getId()){
            discount = "8";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_9.getId()){
            discount = "9";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_diez.getId()){
            discount = "#";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_0.getId()){
            discount = "0";
            checkPhoneFiled(discount);
        }else if (view.getId() == number_star.getId()){
            discount = "*";
            checkPhoneFiled(discount);
        }
    }

    /**
     * Has three cases. With no selection and the caret at the end, the key is appended. With no
     * selection elsewhere, it is inserted at the caret and the caret moves one place right; for
     * example "+123" with the caret at 2 gives "+1k23" with the caret at 3. A selected range is
     * replaced by the key, and the caret goes to the end of the text.
     */
    private void addKeyIntoNumber(String key){
        int start = mNumber.getSelectionStart();
        String string;
        int end = mNumber.getSelectionEnd();
        String phoneNumber = mNumber.getText().toString();

        if (start == end && start == phoneNumber.length()){
            StringBuilder sb = new StringBuilder(phoneNumber);
            sb.append(key);
            mNumber.setText(sb.toString());
            mNumber.setSelection(mNumber.length());

        }else if (start == end){
            string = phoneNumber.substring(0,start).concat(key)
                    .concat(phoneNumber.substring(start,phoneNumber.length()));
            mNumber.setText(string.toString());
            start = start + 1;
            mNumber.setSelection(start);

        }else if (start < end){
            string = phoneNumber.substring(0,start).concat(key)
                    .concat(phoneNumber.substring(end,phoneNumber.length()));
            mNumber.setText(string.toString());
            mNumber.setSelection(string.length());

        }
    }

    /**
     * On an empty field the key is prefixed with a plus, so pressing 5 gives "+5". Otherwise the
     * key is inserted at the caret and the add-contact button is shown as well. An empty key
     * string changes nothing.
     */
    private void checkPhoneFiled(String discount){
        boolean check = mNumber.getText().toString().contentEquals("");
        if (discount.length() != 0){
            if (check){
                StringBuilder sb = new StringBuilder(mNumber.getText().toString());
                sb.append("+").append(discount);
                mNumber.setText(sb.toString());
                mNumber.setSelection(mNumber.length());
                delNumberBtn.setVisibility(View.VISIBLE);
                linearPrice.setVisibility(View.VISIBLE);
            }else {
                addKeyIntoNumber(discount);
                addContactBtn.setVisibility(View.VISIBLE);
                delNumberBtn.setVisibility(View.VISIBLE);
                linearPrice.setVisibility(View.VISIBLE);
            }
        }

    }
}
