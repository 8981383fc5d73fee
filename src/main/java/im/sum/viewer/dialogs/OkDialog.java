/*
 * Wraps an AlertDialog that has a title, an HTML-formatted message and one OK button, and each
 * constructor builds it in full through createDialog. The OK button either just dismisses the
 * dialog or first runs a Runnable supplied by the caller. Height and cancel-on-outside-touch can
 * be changed at any time, and show applies the stored width and height each time it opens the
 * dialog.
 */
package im.sum.viewer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;

public class OkDialog {

    private Context context;
    private TextView mDialogTitle;
    private TextView mDialogText;
    private Button buttonOk;

    AlertDialog alertDialog;

    int height = 250;
    int width = 300;

    /**
     * Only this constructor assigns context before createDialog; the other constructors rely on
     * createDialog to set it.
     */
    public OkDialog(Context context) {
        this.context = context;

        alertDialog = createDialog(context, "", "", dismissedDialogOnClickListener, 1);

    }

    public OkDialog(Context context, String title, String smsText) {
        alertDialog = createDialog(context, title, smsText, dismissedDialogOnClickListener, 1);
    }

    public OkDialog(Context context, String title, String smsText, int gravity) {
        alertDialog = createDialog(context, title, smsText, dismissedDialogOnClickListener, gravity);
    }

    /**
     * The Runnable runs before the dialog is dismissed.
     */
    public OkDialog(Context context, String title, String smsText, final Runnable r) {
        alertDialog = createDialog(context, title, smsText, getDissmissedOnClickListener(r), 1);
    }

    /**
     * Needs a built dialog. Here the message is set as plain text, so HTML tags are not rendered
     * the way createDialog renders them.
     */
    public void setText(String title, String smsText) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(alertDialog);
        mDialogTitle.setText(title);
        mDialogText.setText(smsText);
    }


    private View.OnClickListener getDissmissedOnClickListener(final Runnable r) {
        View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    r.run();
                    alertDialog.dismiss();
                }
            }
        };
        return dismissedDialogOnClickListener;
    }

    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };

    /**
     * Inflates the layout, keeps the title, text and button views in fields for setText, and wires
     * the OK listener, falling back to plain dismissal when null is passed.
     */
    private AlertDialog createDialog(Context context, String title, String smsText,
                                     View.OnClickListener buttonOkOnClickListener, int gravity) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.dialog_ok, null);

        mDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        mDialogTitle.setText(title);

        mDialogText = (TextView) dialog.findViewById(R.id.dialog_sms_text);
        mDialogText.setGravity(gravity);
        // Html.fromHtml renders markup in the message, e.g. <b> text comes out bold.
        mDialogText.setText(Html.fromHtml(smsText));

        buttonOk = (Button) dialog.findViewById(R.id.button_ok);

        builder.setCustomTitle(dialog);

        alertDialog = builder.create();
        if (buttonOkOnClickListener != null) {
            buttonOk.setOnClickListener(buttonOkOnClickListener);
        } else {
            buttonOk.setOnClickListener(dismissedDialogOnClickListener);
        }
        return alertDialog;
    }

    /**
     * Values of 220 or below are ignored, e.g. setHeight(200) keeps the height at 250.
     */
    public void setHeight(int height) {
        if (height > 220) {
            this.height = height;
        }
    }

    public void show() {
        // The context is cast to Activity, so show needs an Activity context. It skips a finishing
        // activity because that window can no longer host a dialog.
        if (alertDialog != null && context != null &&  !((Activity)context).isFinishing()) {
            alertDialog.show();
            // The size is set after show, in pixels: 300 by 250 unless setHeight changed the
            // height.
            alertDialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Passing true lets a touch outside the dialog cancel it.
     */
    public void setExitOutScreen(boolean isExit) {
        alertDialog.setCanceledOnTouchOutside(isExit);
    }
}
