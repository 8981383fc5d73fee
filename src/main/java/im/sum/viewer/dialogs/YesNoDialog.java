/*
 * Builds a two-button confirmation AlertDialog with a plain title and an HTML-rendered message.
 * Each Runnable passed in is wrapped so that it runs first and the dialog closes afterwards. When
 * no No-runnable is supplied, the No button only closes the dialog. show() opens it once and then
 * sets a fixed window size.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import im.sum.chat.R;

public class YesNoDialog {

    /**
     * Values passed to Window.setLayout in show(); they are pixels, so the physical size changes
     * with screen density.
     */
    private int height = 250;
    private int width = 300;

    private AlertDialog alertDialog;

    public YesNoDialog(Context context, String title, String text, Runnable buttonYesRunnable) {
        alertDialog = createDialog(context, title, text, getDismissedOnClickListener(buttonYesRunnable), dismissedDialogOnClickListener);
    }

    public YesNoDialog(Context context, String title, String text, Runnable buttonYesRunnable, Runnable buttonNoRunnable) {
        alertDialog = createDialog(context, title, text, getDismissedOnClickListener(buttonYesRunnable), getDismissedOnClickListener(buttonNoRunnable));
    }

    /**
     * The runnable runs before the dismiss and must not be null. The check skips both steps if no
     * dialog exists.
     */
    private View.OnClickListener getDismissedOnClickListener(final Runnable runnable) {
        final View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    runnable.run();
                    alertDialog.dismiss();
                }
            }
        };
        return dismissedDialogOnClickListener;
    }


    private AlertDialog createDialog(Context context, String title, String text,
                                     View.OnClickListener OkClickListener,
                                     View.OnClickListener CancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_yes_no, null);
        TextView mDialogTitle = (TextView) dialogView.findViewById(R.id.tvDialogTitle);
        mDialogTitle.setText(title);
        TextView mDialogText = (TextView) dialogView.findViewById(R.id.tvDialogText);
        // Rendered as HTML, so callers can pass markup such as bold tags.
        mDialogText.setText(Html.fromHtml(text));
        Button buttonYes = (Button) dialogView.findViewById(R.id.btnYes);
        Button buttonNo = (Button) dialogView.findViewById(R.id.btnNo);
        buttonYes.setText(context.getResources().getString(R.string.common_yes));
        buttonNo.setText(context.getResources().getString(R.string.common_no));
        builder.setCustomTitle(dialogView);
        // Assigning the field here lets the wrapped listeners find the dialog even before the
        // constructor stores the return value.
        alertDialog = builder.create();
        // Each button falls back to a plain dismiss when its listener is null.
        if (OkClickListener != null) {
            buttonYes.setOnClickListener(OkClickListener);
        } else {
            buttonYes.setOnClickListener(dismissedDialogOnClickListener);
        }
        if (CancelListener != null) {
            buttonNo.setOnClickListener(CancelListener);
        } else {
            buttonNo.setOnClickListener(dismissedDialogOnClickListener);
        }
        return alertDialog;
    }

    public void show() {
        // The isShowing guard prevents a second show from laying the window out again. setLayout
        // comes after show() so that the size is applied to a window that already exists.
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
            alertDialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when a
     * constructor passes it to createDialog.
     */
    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };
}
