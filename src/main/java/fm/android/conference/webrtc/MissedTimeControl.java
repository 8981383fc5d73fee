/*
 * Runs a supplied task once, 60 seconds after start, unless cancel comes first; missedNow cancels
 * the timer and runs the task at once on the main thread.
 */
package fm.android.conference.webrtc;

import android.os.Handler;
import android.os.Looper;

import im.sum.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MissedTimeControl {

    public static final String TAG = MissedTimeControl.class.getSimpleName();

    private TimerTask missedTimerTask;
    private Timer timer;
    /**
     * Stops start from scheduling the same task twice.
     */
    private boolean isStarted;

    public MissedTimeControl(TimerTask missedTimerTask) {
        timer = new Timer();
        this.missedTimerTask = missedTimerTask;
        Log.d(TAG, "create");
    }

    public void start() {
        Log.d(TAG, "start " + isStarted);
        if (!isStarted) {
            timer.schedule(missedTimerTask, 1000 * 60);
            isStarted = true;
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel " + isStarted);
        if (isStarted){
            timer.cancel();
            isStarted = false;
        }
    }

    public void missedNow() {
        Log.d(TAG, "missedNow");
        cancel();
        Handler h = new Handler(Looper.getMainLooper());
        // TimerTask is a Runnable, so the main-thread Handler can run it directly.
        h.post(missedTimerTask);
    }
}
