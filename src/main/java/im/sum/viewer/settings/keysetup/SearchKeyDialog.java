/*
 * Wraps an AlertDialog that reports the state of a key search while a barcode scanner view is on
 * screen. show() opens the dialog and pauses the scanner. dismiss() closes it and resumes the
 * scanner, and it is reached from the OK button, the close button and the close area. showWaiting,
 * showSuccess and showFailure only rewrite the message text, and each does nothing unless the
 * dialog is currently showing.
 */
package im.sum.viewer.settings.keysetup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

public class SearchKeyDialog {

    private AlertDialog alertDialog;
    private Context context;
    private CompoundBarcodeView barcodeView;

    private Button mBtnOk;
    private Button mBtnClose;
    private TextView mTvDialogTitle;
    private TextView mTvDialogText;
    private LinearLayout mLlClose;


    /**
     * The barcode view may be null, and show and dismiss then skip pausing and resuming it.
     * closeWindow is an instance field initializer, so it is already set when createDialog
     * attaches it below.
     */
    public SearchKeyDialog(Context context, CompoundBarcodeView barcodeView) {
        this.barcodeView = barcodeView;
        this.context = context;
        this.alertDialog = createDialog(context);
    }

    private AlertDialog createDialog(Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View settings = inflater.inflate(R.layout.dialog_search_key, null);

        mTvDialogTitle = (TextView) settings.findViewById(R.id.tv_dialog_title);
        mTvDialogText = (TextView) settings.findViewById(R.id.tv_dialog_text);
        mBtnClose = (Button) settings.findViewById(R.id.btn_close);
        mLlClose = (LinearLayout) settings.findViewById(R.id.ll_close);
        mBtnOk = (Button) settings.findViewById(R.id.btn_ok);

        // The whole inflated layout goes in as the custom title, so the dialog has no separate
        // content view and no builder buttons.
        adb.setCustomTitle(settings);
        alertDialog = adb.create();
        // Touches outside the dialog do not close it, so closing by touch goes through the
        // listeners that call dismiss().
        alertDialog.setCanceledOnTouchOutside(false);

        mBtnClose.setOnClickListener(closeWindow);
        mLlClose.setOnClickListener(closeWindow);
        mBtnOk.setOnClickListener(closeWindow);

        return alertDialog;
    }

    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
            if (barcodeView != null) {
                barcodeView.pause();
            }
        }
    }

    /**
     * The scanner is resumed even when the dialog was not showing, so a dismiss without a prior
     * show still restarts it.
     */
    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    View.OnClickListener closeWindow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void showFailure() {
        if (alertDialog != null && isShowing()) {
            mTvDialogText.setText(context.getResources().getString(R.string.key_search_failer));
        }
    }

    public void showSuccess(String data) {
        if (alertDialog != null && isShowing()) {
            String str = context.getString(R.string.key_search_complite_last) + data;
            SpannableString spannableString = new SpannableString(str);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.dialog_buttons));
            // The span covers only the trailing data characters. For example, with a 7-character
            // prefix and data of length 3, the string is 10 long and the span runs from 7 to 10.
            spannableString.setSpan(foregroundColorSpan, spannableString.length() - data.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvDialogText.setText(spannableString);
        }
    }

    public void showWaiting() {
        if (alertDialog != null && isShowing()) {
            mTvDialogText.setText(context.getString(R.string.key_search_waiting));
            // Passing a null typeface with NORMAL switches the text to the default typeface in
            // normal style.
            mTvDialogText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Relies on alertDialog being set, which the constructor does.
     */
    public boolean isShowing() {
        return alertDialog.isShowing();
    }
}
