/*
 * Yes/No prompt for a DoubleDeviceEvent stored in DoubleDeviceAltHandler under the LOGIN extra. If
 * no event is found, it logs the stored keys and finishes at once. Yes stops the countdown and
 * asks the handler to reload data for the account. No disables the event and exits through
 * DoubleDeviceAltHandler, while a timeout disables it and exits through EnterAnotherDeviceHandler.
 * Back and outside touches are ignored.
 */
package im.sum.viewer.dialogs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import im.sum.chat.R;

import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.controllers.messages.handlers.EnterAnotherDeviceHandler;
import im.sum.event.DoubleDeviceEvent;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class AnotherDeviceYNDialog extends Activity {

    public static final String TAG = AnotherDeviceYNDialog.class.getName();
    CountDownTimer downTimer;
    String login;
    DoubleDeviceEvent event;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_event_dialog_yn);
        setFinishOnTouchOutside(false);
        context = SUMApplication.app().getApplicationContext();

        TextView mDialogText = (TextView) findViewById(R.id.tvDialogText);
        TextView mDialogTimer = (TextView) findViewById(R.id.tvDialogTimer);
        Button buttonYes = (Button) findViewById(R.id.btnYes);
        Button buttonNo = (Button) findViewById(R.id.btnNo);

        buttonYes.setText(context.getResources().getString(R.string.common_yes));
        buttonNo.setText(context.getResources().getString(R.string.common_no));

        // Null when the LOGIN extra is missing, which then leads to a failed lookup below.
        login = handleIntent(getIntent());

        event = DoubleDeviceAltHandler.getInstance().getEventStorage().get(login);

        // Every listener and the timer depend on event, so they are wired up only once it is
        // found.
        if (event != null) {
            buttonYes.setOnClickListener(getYesOnClickListener(event));
            buttonNo.setOnClickListener(getNoOnClickListener(event));

            mDialogText.setGravity(Gravity.CENTER_HORIZONTAL);
            // The shown login comes from the event's account rather than from the intent extra.
            mDialogText.setText(Html.fromHtml(context.getResources().getString(R.string.common_user) + " <b><font color='#fe7609'>" + event.getAccount().getLogin() + "</font></b> " +
                    context.getResources().getString(R.string.another_device_yn_dialog_message)));
            startTimer(mDialogTimer, event.getRemainingSeconds());
        } else {
            // Logging the stored keys shows which logins were available when the lookup missed.
            Log.d(TAG, "event == null " + DoubleDeviceAltHandler.getInstance().getEventStorage().keySet().toString());
            finish();
        }
    }

    @Override
    public void onBackPressed() {

    }

    private String handleIntent(Intent intent) {
        if (intent.hasExtra("LOGIN")) {
            return intent.getStringExtra("LOGIN");
        } else return null;
    }

    public void startTimer(final TextView mDialogTimer, int seconds) {
        Log.d("NewDev", "AnotherDeviceYNDialog init" + "ial time:  " + seconds);
        // запускаем таймер
        downTimer = new CountDownTimer((seconds + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("NewDev", "AnotherDeviceYNDialog onTick: " + millisUntilFinished);
                int s = (int) (millisUntilFinished / 1000);
                mDialogTimer.setText(String.valueOf(s));
            }

            @Override
            public void onFinish() {
                Log.d("NewDev", "AnotherDeviceYNDialog onFinish()");
                event.setIsEnabled(false);
                // The timeout exits through EnterAnotherDeviceHandler, whereas the No button exits
                // through DoubleDeviceAltHandler.
                EnterAnotherDeviceHandler.getInstance().exit(event.getAccount());
                finish();
            }
        };
        // запускаем
        downTimer.start();
    }

    private View.OnClickListener getNoOnClickListener(final DoubleDeviceEvent event) {
        final View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first prevents the timeout from running exit again after this press.
                downTimer.cancel();
                event.setIsEnabled(false);
                DoubleDeviceAltHandler.getInstance().exit(event.getAccount());
                finish();
            }
        };
        return dismissedDialogOnClickListener;
    }

    private View.OnClickListener getYesOnClickListener(final DoubleDeviceEvent event) {
        final View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downTimer.cancel();
                // Yes does not disable the event, unlike No and the timeout.
                DoubleDeviceAltHandler.getInstance().reloadData(event.getAccount());
                finish();
            }
        };
        return dialogOnClickListener;
    }

}
