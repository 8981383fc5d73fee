/*
 * Six-second countdown tied to an account, started as soon as the event is created. onTick keeps
 * remainingSeconds current. When the timer finishes, the account is passed to
 * EnterAnotherDeviceHandler.exit, but only if isEnabled is true at that moment. isShowed is only
 * stored.
 */
package im.sum.event;

import android.os.CountDownTimer;

import im.sum.controllers.messages.handlers.EnterAnotherDeviceHandler;
import im.sum.store.Account;
import im.sum.utils.Log;

public class AnotherDeviceEvent {

    boolean isEnabled;
    boolean isShowed;
    /**
     * In seconds; it is multiplied by 1000 because CountDownTimer takes milliseconds.
     */
    int START_TIME = 6;
    /**
     * Holds the start value until the first tick.
     */
    int remainingSeconds = START_TIME;
    CountDownTimer downTimer;
    final Account account;

    public AnotherDeviceEvent(Account account) {
        this.account = account;
        startTimer();
    }


    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }


    public Account getAccount() {
        return account;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }


    public void setIsShowed(boolean isShowed) {
        this.isShowed = isShowed;
    }


    public void startTimer() {
        Log.d("NewDev", "start timer()");
        downTimer = new CountDownTimer(START_TIME * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, e.g. 4700 ms left gives 4.
                remainingSeconds = (int) (millisUntilFinished / 1000);
                Log.d("NewDev", "remaining time: " + remainingSeconds);
            }

            public void onFinish() {
                Log.d("NewDev", "finish");
                // isEnabled is read when the timer ends, so setIsEnabled can decide the outcome at
                // any point during the countdown.
                if (isEnabled)
                    EnterAnotherDeviceHandler.getInstance().exit(account);
            }
        };
        downTimer.start();
        Log.d("NewDev", "downTimer.start();");
    }
}
