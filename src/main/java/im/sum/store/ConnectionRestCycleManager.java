/*
 * Uses an alarm to broadcast a disconnect-all action one minute after the application goes to the
 * background. The alarm is cancelled when the application returns to the foreground. The instance
 * registers itself with ApplicationCycle in its constructor, so it works by being created.
 */
package im.sum.store;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import im.sum.connections.control.TimerStateReceiver;
import im.sum.utils.Log;

public class ConnectionRestCycleManager implements ApplicationCycle.Listener {
    public static final String TAG = ConnectionRestCycleManager.class.getSimpleName();
    public static final String BROADCAST_RECEIVER = TimerStateReceiver.class.getSimpleName();
    private final AlarmManager alarmManager;
    private final Context context;
    private final PendingIntent disconnectedPending;

    public ConnectionRestCycleManager(AlarmManager alarmManager, ApplicationCycle applicationCycle) {
        this.alarmManager = alarmManager;
        this.context = applicationCycle.getApplication();

        final Intent intentDisconnectALL = new Intent("im.sum.chat.MainActivity.BROADCAST_ACTION_DISCONNECT_ALL_BY_TIMER");
        // Request code 0 and flags 0 yield the same PendingIntent every time, so cancel in
        // onBecameForeground matches the alarm that was set.
        this.disconnectedPending = PendingIntent.getBroadcast(context, 0, intentDisconnectALL, 0);
        // Registration comes last, so any callback finds the fields already assigned.
        applicationCycle.addListener(this);
    }

    @Override
    public void onBecameForeground() {
        Log.d(TAG, "Foreground " + SUMApplication.app().isDisconnectedByTimer());
        alarmManager.cancel(disconnectedPending);
    }

    @Override
    public void onBecameBackground() {
        Log.d(TAG, "Background " + SUMApplication.app().isDisconnectedByTimer());
        // The trigger time is wall-clock now plus 60 * 1000 ms, and RTC_WAKEUP wakes the device.
        // Setting it again replaces any pending alarm for the same PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60 * 1000,
                disconnectedPending);

    }
}
