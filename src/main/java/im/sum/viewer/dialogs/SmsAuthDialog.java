/*
 * Runs a modal dialog that waits for an SMS code. startTimer starts a five-minute countdown that
 * updates the text and a horizontal progress bar, and onReceive stops it and closes the dialog 1.5
 * seconds later. If the countdown ends with no SMS, the lower button becomes a resend action that
 * resets the views and calls the listener given to setSendSmsListener. The error handlers show a
 * bold message and close after 2.5 seconds. Every key is consumed and outside touches are ignored,
 * so the close controls are the user's way out.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.sum.data_types.api.recovery.GetDataResponse;
import im.sum.utils.Log;

public class SmsAuthDialog {

    private Context context;
    private CountDownTimer downTimer;
    private AlertDialog alertDialog;
    private BroadcastReceiver brGetSms;
    private String receiveText;
    private String smsVariable;
    private Button mBtnLogin;
    private Button mBtnUnableReceive;
    private TextView mTvDialogTitle;
    private TextView mTvDialogText;
    private View.OnClickListener sendSmsListener;

    private LinearLayout mLlClose;
    private ImageButton mBtnClose;
    private ProgressBar mPbCircle;
    private ProgressBar mPbDialog;

    /**
     * Returning true consumes every key, Back included, so no key can dismiss the dialog.
     */
    DialogInterface.OnKeyListener setOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            return true; //Capture all key events
        }
    };

    /**
     * Shared by the close button and the layout around it. It goes through dismiss, so the timer
     * is cancelled as well.
     */
    View.OnClickListener closeWindow = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };

    /**
     * createDialog uses its parameter, so it can run before the context field is set.
     */
    public SmsAuthDialog(Context context, Button btnLogin) {
        this.alertDialog = createDialog(context, dismissedDialogOnClickListener);
        receiveText = context.getResources().getString(R.string.dialog_get_sms);
        this.context = context;
        mBtnLogin = btnLogin;
    }

    private AlertDialog createDialog(Context context, View.OnClickListener buttonOkOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.dialog_auth_sms, null);

        mTvDialogTitle = (TextView) dialog.findViewById(R.id.tv_sms_dialog_title);
        mTvDialogText = (TextView) dialog.findViewById(R.id.tv_sms_dialog_text);

        mPbDialog = (ProgressBar) dialog.findViewById(R.id.progress_horizontal);
        mPbCircle = (ProgressBar) dialog.findViewById(R.id.progress_circle);

        mBtnClose = (ImageButton) dialog.findViewById(R.id.btn_close);
        mLlClose =  (LinearLayout) dialog.findViewById(R.id.ll_close_window);

        // The lower button starts out visible, but it gets a click listener only when the timer
        // finishes without an SMS.
        mBtnUnableReceive = (Button) dialog.findViewById(R.id.button_ok);
        mBtnUnableReceive.setVisibility(View.VISIBLE);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.INVISIBLE);

        builder.setCustomTitle(dialog);

        alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(setOnKeyListener);
        return alertDialog;
    }

    /**
     * Cancels any earlier countdown and resets the views before showing. A dialog already on
     * screen is left as it is, and the timer is not started here.
     */
    public void show() {
        if (alertDialog != null  && !alertDialog.isShowing() ) {
            if (downTimer != null)
                downTimer.cancel();

            mDialogOnStart();
            alertDialog.show();
        }
    }

    /**
     * Restores the waiting state: default prompt text, spinner visible, progress bar hidden,
     * confirm styling and enabled close controls.
     */
    private void mDialogOnStart() {
        mTvDialogText.setText(R.string.dialog_get_sms);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.GONE);
        mBtnUnableReceive.setBackgroundResource(R.drawable.btn_confirm);

        mBtnClose.setEnabled(true);
        mBtnUnableReceive.setEnabled(true);

        mBtnClose.setOnClickListener(closeWindow);
        mLlClose.setOnClickListener(closeWindow);
    }

    /**
     * Cancels the timer before dismissing so no tick updates a closed dialog. Errors from
     * dismissing are swallowed, and the finally block still unregisters the receiver when one is
     * held.
     */
    public void dismiss() {
        try {
            if (downTimer != null)
                downTimer.cancel();
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            // the dialog window may already be detached
        } catch (final Exception e) {

        } finally {
            if (brGetSms != null && context != null) {
                context.unregisterReceiver(brGetSms);
            }
        }
    }

    /**
     * A null text is ignored. Otherwise the timer stops, the text is kept so that a later onFinish
     * would dismiss instead of offering a resend, and the dialog closes 1500 ms later. The Handler
     * binds to the calling thread's Looper, so this must run on a thread that has one, such as the
     * main thread.
     */
    public void onReceive(String smsText) {
        Log.d("SmsReceive","receive");
        if (smsText != null) {
            if (downTimer != null)
                downTimer.cancel();
            smsVariable = smsText;
            changeText(context.getResources().getString(R.string.auth_ok_progress));
            final Handler h = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            };
            h.postDelayed(new Runnable() {
                public void run() {
                    h.sendEmptyMessage(0);
                }
            }, 1500);


        }
    }

    /**
     * The typeface is reset to normal even when there is no dialog, which undoes the bold set by
     * showResult.
     */
    public void changeText(String text) {
        if (alertDialog != null) {
            mTvDialogText.setText(text);
        }
        mTvDialogText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Counts down 300000 ms in 1000 ms ticks. With 125000 ms left, onTick shows 125/60 = 2 minutes
     * and 125 % 60 = 5 seconds as "2:05", and sets progress to 100*125000/300000 = 41.
     */
    public void startTimer() {
        int timeLeft = 5 * 60 * 1000;
        mPbCircle.setVisibility(View.GONE);
        mPbDialog.setVisibility(View.VISIBLE);
        downTimer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                int second = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / 1000) / 60);
                changeText(receiveText + " " + minutes + ":" + (second < 10 ? "0" : "") + second );
                int progress = getProcessPercent(millisUntilFinished,300000);
                Log.d("Progress","cu=" + progress);

                mPbDialog.setProgress(progress);

            }

            @Override
            public void onFinish() {

                // No SMS arrived: turn the lower button into a resend action and enable closing
                // again. Otherwise just close.
                if (smsVariable == null) {
                    changeText(context.getResources().getString(R.string.dialog_sms_not_receive));
                    mBtnUnableReceive.setEnabled(true);
                    mBtnUnableReceive.setBackgroundResource(R.drawable.btn_straw);
                    mBtnUnableReceive.setTextColor(context.getResources().getColor(R.color.black));
                    if (getSendSmsListener() != null) {
                        mBtnUnableReceive.setOnClickListener(getSendSmsListener());
                    }

                    mBtnClose.setEnabled(true);
                    mBtnClose.setOnClickListener(closeWindow);
                    mLlClose.setOnClickListener(closeWindow);

                } else {
                    dismiss();
                }
            }
        };
        downTimer.start();
    }

    /**
     * Closes the dialog 2500 ms after the call, leaving time to read the result.
     */
    private void customHandler() {
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismiss();
            }
        };
        h.postDelayed(new Runnable() {
            public void run() {
                h.sendEmptyMessage(0);
            }
        }, 2500);
    }

    /**
     * Returns cu as a whole percentage of total in long arithmetic, truncated toward zero, e.g.
     * 125000 of 300000 gives 41. total must not be zero.
     */
    public int getProcessPercent(long cu, long total) {

        float t = total/1000;
        float c = cu/1000;

        float onePercent = 100L*cu/total;
        return (int) onePercent;
    }

    /**
     * Only updates a dialog that is showing. It hides the spinner and makes the text bold to mark
     * a final state.
     */
    public void showResult(String text) {
        if (alertDialog != null && alertDialog.isShowing()) {
            mPbCircle.setVisibility(View.GONE);
            mTvDialogText.setText(text);
            mTvDialogText.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * A comment exactly equal to "Blocked" (case-sensitive) selects the blocked message, and any
     * other or missing comment gives the general failure message. Either way the dialog closes
     * after 2.5 seconds.
     */
    public void handleErrorMessage(GetDataResponse response) {
        String comment = response.getParameter("comment");
        if (comment != null && comment.contentEquals("Blocked")) {
            showResult(context.getString(R.string.dialog_auth_blocked));
            customHandler();
        } else {
            showResult(context.getString(R.string.dialog_auth_failed));
            customHandler();
        }
    }

    /**
     * Shows the given text as the result and closes after 2.5 seconds.
     */
    public void handleErrorMessage(String response) {
        showResult(response);
        customHandler();
    }

    /**
     * Returns a new wrapper on each call that resets the waiting views and then delegates.
     * setSendSmsListener must be called before the button is clicked.
     */
    public View.OnClickListener getSendSmsListener() {
        View.OnClickListener recover = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialogOnStart();
                sendSmsListener.onClick(view);
            }
        };
        return recover;
    }

    public void setSendSmsListener(View.OnClickListener sendSmsListener) {
        this.sendSmsListener = sendSmsListener;
    }
}
