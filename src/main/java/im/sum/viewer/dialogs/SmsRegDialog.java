/*
 * Wraps an AlertDialog that waits for a registration SMS, first with a spinner and then with a
 * five-minute countdown bar. The caller builds it with the send-SMS progress bar and icon, calls
 * show(), then startTimer(), and passes any received text to onReceive(), which stops the
 * countdown and switches to a waiting-for-server message. dismiss() is the shared exit used by the
 * close controls, Back and the timer; it cancels the countdown, closes the dialog and swaps the
 * send-SMS spinner back to its icon. showResult() puts a final message in bold while the dialog is
 * visible.
 */
package im.sum.viewer.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.sum.chat.R;

import im.sum.utils.Log;

public class SmsRegDialog {

    private ImageButton mBtnClose;
    private View mBtnUnableReceive;
    private TextView mTvDialogTitle;
    private TextView mTvDialogText;
    private ProgressBar mPbCircle;
    private ProgressBar mPbDialog;
    private LinearLayout mLlClose;
    private CountDownTimer downTimer;
    private AlertDialog alertDialog;
    /**
     * Total countdown length set by startTimer; onTick uses it as the 100% base when computing the
     * bar position.
     */
    private int millisInFuture;

    /**
     * Prefix for each countdown line, loaded once in the constructor so ticks do not query
     * resources.
     */
    private String receiveText;
    private Context context;
    private Button mBtnLogin;
    private ProgressBar pbSendSmsBar;
    private ImageView ivSendSmsIcon;

    public SmsRegDialog(Context context, Button btnLogin, ProgressBar pbSendSmsBar, ImageView ivSendSmsIcon) {
        // createDialog also fills the view fields, so changeText and showResult work right after
        // construction.
        alertDialog = createDialog(context, dismissedDialogOnClickListener);
        receiveText = context.getResources().getString(R.string.reg_receive);
        this.context = context;
        this.mBtnLogin = btnLogin;
        this.pbSendSmsBar = pbSendSmsBar;
        this.ivSendSmsIcon = ivSendSmsIcon;
    }

    private AlertDialog createDialog(Context context,
                                        View.OnClickListener buttonOkOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.sms_reg_dialog, null);
        mTvDialogTitle = (TextView) dialogView.findViewById(R.id.tvSmsDialogTitle);
        mTvDialogText = (TextView) dialogView.findViewById(R.id.tvSmsDialogText);
        mPbDialog = (ProgressBar) dialogView.findViewById(R.id.pbSmsDialog);
        mPbCircle = (ProgressBar) dialogView.findViewById(R.id.pbCircle);
        mBtnUnableReceive = (View) dialogView.findViewById(R.id.btnUnableReceive);
        mBtnClose = (ImageButton) dialogView.findViewById(R.id.btnClose);
        mLlClose = (LinearLayout) dialogView.findViewById(R.id.llClose);

        // Starting state: the spinner is shown, the linear bar is invisible but keeps its space,
        // and the unable-to-receive view is gone until startTimer swaps the bars.
        mBtnUnableReceive.setVisibility(View.GONE);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.INVISIBLE);
        builder.setCustomTitle(dialogView);
        alertDialog = builder.create();
        // Touching outside the dialog is ignored, so only the close button, the close row or Back
        // can close it.
        alertDialog.setCanceledOnTouchOutside(false);
        // The listener set further down replaces this one, because a dialog keeps only the last
        // key listener, so Back does reach dismiss().
        alertDialog.setOnKeyListener(setOnKeyListener);
        mBtnClose.setOnClickListener(closeWindow);
        mLlClose.setOnClickListener(closeWindow);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Reacting only on key release, and skipping canceled events, makes one Back press
                // call dismiss() once rather than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        return alertDialog;
    }

    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Cancelling first stops later ticks from writing to a closed dialog. The send-SMS icon is
     * restored only if the dialog was showing, so a second call does nothing beyond the cancel.
     */
    public void dismiss() {
        if (downTimer != null) downTimer.cancel();
        if (alertDialog != null && alertDialog.isShowing() && context != null) {
            alertDialog.dismiss();
            pbSendSmsBar.setVisibility(View.GONE);
            ivSendSmsIcon.setVisibility(View.VISIBLE);
            if (brGetSms != null) context.unregisterReceiver(brGetSms);
        }
    }

    DialogInterface.OnKeyListener setOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return true;
        }
    };

    View.OnClickListener closeWindow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Null text is ignored. downTimer is cancelled without a null check, so startTimer must have
     * run before this is called.
     */
    public void onReceive(String smsText) {
        Log.d("SmsReceive", "receive");
        if (smsText != null) {
            smsVariable = smsText;
            downTimer.cancel();
            changeText(context.getResources().getString(R.string.reg_wait_server));
        }
    }

    /**
     * Resets the typeface to normal, undoing the bold that showResult applies.
     */
    public void changeText(String string) {
        if (alertDialog != null) mTvDialogText.setText(string);
        mTvDialogText.setTypeface(null, Typeface.NORMAL);
    }

    private String smsVariable;

    /**
     * Swaps the spinner for the linear bar and starts a countdown that ticks every 1000 ms,
     * rewriting the text and bar on each tick.
     */
    public void startTimer() {
        mPbCircle.setVisibility(View.GONE);
        mPbDialog.setVisibility(View.VISIBLE);
        // запускаем таймер
        millisInFuture = 300000; // 5 минут
        downTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For 125000 ms left this gives 125 s, minutes 2 and seconds 5, shown as "2:05".
                int minutes = (int)(millisUntilFinished / 1000) / 60;
                int seconds = (int)(millisUntilFinished / 1000) - (minutes * 60);
                // определяем в процентах прогресс и выставляем его
                changeText(receiveText + " " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
                // Shrinks as time runs out; for example, 150000 ms left of 300000 gives 50.
                int cu = getProcessPercent(millisUntilFinished, millisInFuture);
                Log.d("Progress", "cu="+cu);
                mPbDialog.setProgress(cu);
            }

            @Override
            public void onFinish() {
                // With no SMS stored, shows the no-response message and then closes about 1.5 s
                // later. The Handler uses the looper of the thread running onFinish.
                if (smsVariable == null) {
                    changeText(context.getResources().getString(R.string.reg_not_response));
                    mBtnUnableReceive.setEnabled(true);
                    @SuppressLint("HandlerLeak") Handler h = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            dismiss();
                        }
                    };

                    // The delayed runnable sends an empty message to the same handler, and
                    // handleMessage performs the dismiss.
                    h.postDelayed(new Runnable() {
                        public void run() {
                            h.sendEmptyMessage(0);
                        }
                    }, 1500);
                } else {
                    dismiss();
                }
            }
        };
        // запускаем
        downTimer.start();
    }

    /**
     * Метод определения процента прогресса
     *
     * @param currentTime
     *            текущее время
     * @param millisInFuture
     *            общее время таймера (max)
     * */
    public int getProcessPercent(long currentTime, long millisInFuture) {
        final float seconds = (float) millisInFuture / 1000;
        float cu = (float) currentTime / 1000;
        // The multiply and divide happen in long arithmetic, so the value is truncated before it
        // becomes a float: 299500 ms of 300000 gives 29950000 / 300000 = 99.
        float progress = (100 * currentTime) / millisInFuture;
        return (int) progress;
    }

    private BroadcastReceiver brGetSms;

    public boolean isShowing() {
        return alertDialog.isShowing();
    }

    /**
     * Closes only the AlertDialog; unlike dismiss(), it neither cancels the timer nor restores the
     * send-SMS icon.
     */
    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null) alertDialog.dismiss();
        }
    };

    /**
     * Does nothing once the dialog is closed; otherwise hides the spinner and shows msg in bold.
     */
    public void showResult(String msg) {
        if (alertDialog != null && alertDialog.isShowing()) {
            mPbCircle.setVisibility(View.GONE);
            mTvDialogText.setText(msg);
            mTvDialogText.setTypeface(null, Typeface.BOLD);
        }
    }
}
