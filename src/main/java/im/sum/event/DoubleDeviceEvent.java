/*
 * Ten-second countdown for an account, started by the constructor. Each tick updates
 * remainingSeconds, and on finish DoubleDeviceAltHandler.reloadData runs for the account only if
 * isEnabled is true at that moment. Unlike AnotherDeviceEvent, it also exposes isShowed, so the
 * flag set through setIsShowed can be read back.
 */
package im.sum.event;

import android.os.CountDownTimer;

import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.store.Account;
import im.sum.utils.Log;

public class DoubleDeviceEvent {

    boolean isEnabled;
    boolean isShowed;
    /**
     * In seconds; the timer runs START_TIME * 1000 = 10000 ms with a 1000 ms interval.
     */
    int START_TIME = 10;
    int remainingSeconds = START_TIME;
    CountDownTimer downTimer;
    final Account account;

    public DoubleDeviceEvent(Account account) {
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

    public boolean isShowed() {
        return isShowed;
    }

    public void setIsShowed(boolean isShowed) {
        this.isShowed = isShowed;
    }

    public void startTimer() {
        Log.d("NewDev", "double start timer()");
        downTimer = new CountDownTimer(START_TIME * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, e.g. 8400 ms left gives 8.
                remainingSeconds = (int) (millisUntilFinished / 1000);
                Log.d("NewDev", "double remaining time: " + remainingSeconds);
            }

            public void onFinish() {
                Log.d("NewDev", "double finish");
                // Checked at finish time, so setIsEnabled can be called at any point during the
                // countdown.
                if (isEnabled)
                    DoubleDeviceAltHandler.getInstance().reloadData(account);
            }
        };
        downTimer.start();
        Log.d("NewDev", "double downTimer.start();");
    }
}
