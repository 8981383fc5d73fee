/*
 * Process-wide debug switch built on a private Guava EventBus. enable() registers a DebugEvent
 * subscriber, registers a timer receiver and schedules an alarm config.getTime() milliseconds
 * ahead. While enabled, the static d() posts DebugArg records to the bus. When the alarm broadcast
 * arrives, the receiver posts the configuration, which starts the log upload in DebugEvent, and
 * then calls disable() to unregister the subscriber and the receiver. Records sent before enable()
 * or after disable() are dropped.
 */
package im.sum.debuger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.common.eventbus.EventBus;

import im.sum.systemevent.eventhandlers.BaseHandler;

public class Debugger {
    private static final String TAG = Debugger.class.getSimpleName();
    private static final Debugger instance = new Debugger();
    private EventBus debuggerBus = new EventBus();
    private DebuggerConfiguration config;
    private boolean isEnabled;
    private DebugEvent event;
    private AlarmManager alarmManager;
    private DebuggerTimeController debuggerTimeController;
    private Context receiverContext;

    /**
     * Singleton accessor whose name matches the class, so calls read as Debugger().
     */
    public static Debugger Debugger() {
        return instance;
    }


    /**
     * Records are discarded silently while disabled, so callers need no check of their own.
     */
    public static void d(DebugArg e) {
        if (Debugger().isEnabled)
            Debugger().debuggerBus.post(e);
    }

    /**
     * A second call while enabled is ignored, so the first configuration and context stay in force
     * until disable().
     */
    public void enable(DebuggerConfiguration config, Context context) {
        if (!isEnabled) {
            event = new DebugEvent(config);
            this.config = config;
            debuggerBus.register(event);
            isEnabled = true;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            debuggerTimeController = new DebuggerTimeController();
            // Kept so disable() can unregister the receiver from the same context it was
            // registered on.
            receiverContext = context;
            debuggerTimeController.initialize(context);
        }
    }

    public void disable() {
        if (isEnabled) {
            debuggerBus.unregister(event);
            receiverContext.unregisterReceiver(debuggerTimeController);
            isEnabled = false;
        }
    }

    /**
     * Guava dispatches by event type, so posting the configuration object reaches
     * DebugEvent.onReport.
     */
    private void sendReport() {
        debuggerBus.post(config);
    }


    private class DebuggerTimeController extends BaseHandler {

        private PendingIntent pendingIntent;

        public DebuggerTimeController() {
            super(TAG);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The report is posted before disable() because disable() unregisters the DebugEvent
            // that handles it.
            sendReport();
            disable();
        }

        public void initialize(Context context) {
            context.registerReceiver(this, getIntentFilter());
            Intent intent1 = new Intent(TAG);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, 0);
            // RTC_WAKEUP fires at wall-clock now plus getTime() milliseconds, e.g. a time of 60000
            // fires one minute after enable(); the default time of 0 fires it right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + config.getTime(), pendingIntent);
        }
    }
}
