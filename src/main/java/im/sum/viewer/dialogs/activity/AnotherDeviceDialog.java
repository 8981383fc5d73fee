/*
 * Activity shown as a modal notice that the account named by the LOGIN extra is in use on another
 * device. It takes the matching AnotherDeviceEvent from EnterAnotherDeviceHandler's storage, shows
 * the login in bold orange and counts down from the event's remaining seconds. Pressing OK or
 * letting the countdown run out disables the event, calls exit for its account and finishes. Back
 * presses and outside touches do nothing.
 */
package im.sum.viewer.dialogs.activity;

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

import im.sum.chat.BaseActivity;
import im.sum.controllers.messages.handlers.EnterAnotherDeviceHandler;
import im.sum.event.AnotherDeviceEvent;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class AnotherDeviceDialog extends BaseActivity {

    CountDownTimer downTimer;
    String login;
    AnotherDeviceEvent event;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_event_dialog);
        setFinishOnTouchOutside(false);
        // Strings are read through the application context rather than the activity.
        context = SUMApplication.app().getApplicationContext();

        TextView mDialogTitle = (TextView) findViewById(R.id.tv_dialog_title);
        TextView mDialogText = (TextView) findViewById(R.id.tv_dialog_content);
        TextView mDialogTimer = (TextView) findViewById(R.id.tv_dialog_timer);
        Button buttonOk = (Button) findViewById(R.id.btn_ok);

        login = handleIntent(getIntent());
        // There is no null check on event before it is used below, so the event must already be
        // stored under this login before the activity starts.
        event = EnterAnotherDeviceHandler.getInstance().getEventStorage().get(login);

        buttonOk.setOnClickListener(getDissmissedOnClickListener(event));
        mDialogTitle.setText(context.getResources().getString(R.string.slide_menu_another_device_title));

        mDialogText.setGravity(Gravity.CENTER_HORIZONTAL);
        mDialogText.setText(Html.fromHtml(context.getResources().getString(R.string.common_user) + " <b><font color='#fe7609'>" + login + "</font></b> " +
                context.getResources().getString(R.string.another_device_dialog_message)));

        startTimer(mDialogTimer, event.getRemainingSeconds());
    }

    /**
     * The empty override swallows Back, so the dialog closes only through OK or the timeout.
     */
    @Override
    public void onBackPressed() {

    }

    private String handleIntent(Intent intent) {
        if (intent.hasExtra("LOGIN")) {
            return intent.getStringExtra("LOGIN");
        } else return null;
    }

    public void startTimer(final TextView mDialogTimer, int seconds) {
        Log.d("NewDev", "AnotherDeviceDialog init" + "ial time:  " + seconds);
        // запускаем таймер
        downTimer = new CountDownTimer((seconds + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("NewDev", "AnotherDeviceDialog onTick: " + millisUntilFinished);
                int s = (int) (millisUntilFinished / 1000);
                mDialogTimer.setText(String.valueOf(s));
            }

            @Override
            public void onFinish() {
                Log.d("NewDev", "AnotherDeviceDialog onFinish()");
                // Same steps as the OK path, so a timeout and a press end the session the same
                // way.
                event.setIsEnabled(false);
                EnterAnotherDeviceHandler.getInstance().exit(event.getAccount());
                finish();
            }
        };
        // запускаем
        downTimer.start();
    }

    private View.OnClickListener getDissmissedOnClickListener(final AnotherDeviceEvent event) {
        final View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling before finish() stops onFinish from running exit a second time for
                // the same account.
                downTimer.cancel();
                event.setIsEnabled(false);
                EnterAnotherDeviceHandler.getInstance().exit(event.getAccount());
                finish();
            }
        };
        return dismissedDialogOnClickListener;
    }

    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
