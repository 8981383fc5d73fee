/*
 * Shows a one-button dialog whose message is rendered from HTML, left-aligned and scrollable
 * inside its TextView. The constructor builds the dialog at once with a listener that only
 * dismisses it, and show opens it unless it is already showing.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * OkDialogExtended an  extended alertDialog with scrolled content
 */
public class OkDialogExtended {

    /**
     *  mDialogText  TextView in dialog content
     */
    private TextView mDialogText;
    /**
     *  alertDialog  AlertDialog
     */
    AlertDialog alertDialog;

    /**
     * Gravity.LEFT aligns the message text to the left.
     */
    public OkDialogExtended (Context context, String title, String text) {
        alertDialog = createDialog(context, title, text, dismissedDialogOnClickListener,  Gravity.LEFT);
    }

    /**
     * Builds the view and the dialog. The title view stays local because nothing changes the title
     * after construction.
     */
    private AlertDialog createDialog(Context context, String title, String smsText,
                                     View.OnClickListener buttonOkOnClickListener, int gravity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.dialog_ok_extended, null);

        TextView mDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        mDialogTitle.setText(title);

        mDialogText = (TextView) dialog.findViewById(R.id.dialog_sms_text);
        // ScrollingMovementMethod lets long text scroll inside the TextView instead of being cut
        // off.
        mDialogText.setMovementMethod(new ScrollingMovementMethod());
        mDialogText.setGravity(gravity);
        mDialogText.setText(Html.fromHtml(smsText));

        Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);

        builder.setCustomTitle(dialog);

        alertDialog = builder.create();
        // The only caller passes dismissedDialogOnClickListener, which is already set because
        // field initialisers run before the constructor body, so the else branch is not reached
        // from it.
        if (buttonOkOnClickListener != null) {
            buttonOk.setOnClickListener(buttonOkOnClickListener);
        } else {
            buttonOk.setOnClickListener(dismissedDialogOnClickListener);
        }
        return alertDialog;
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
     * The isShowing check makes repeated calls harmless.
     */
    public void show() {
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
