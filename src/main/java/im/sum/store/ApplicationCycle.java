/*
 * Counts activities between onStart and onStop and keeps a weak reference to the activity resumed
 * last. Listeners are told only when the count moves from 0 to 1 or from 1 to 0. Switching screens
 * starts the next activity before the previous one stops, so it raises no background event. A
 * single instance per process is created by init, which also registers it with the Application;
 * get() throws until init has run.
 */
package im.sum.store;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import im.sum.utils.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the process is started, and which activity was resumed last. The
 * app is in the foreground while at least one activity is started.
 */
public class ApplicationCycle implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ApplicationCycle.class.getSimpleName();

    private static ApplicationCycle instance;

    private final Application application;
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop is
     * running; addIfAbsent keeps at most one entry per listener.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak, so this process-wide singleton does not keep a finished activity in memory. It starts
     * empty, so getCurrentActivity returns null before the first resume.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Zero means background; it is changed only in onActivityStarted and onActivityStopped.
     */
    private int startedActivities;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private ApplicationCycle(Application application) {
        this.application = application;
    }

    /**
     * Registers the callbacks on the first call only; later calls return the same instance.
     */
    public static synchronized ApplicationCycle init(Application application) {
        if (instance == null) {
            instance = new ApplicationCycle(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException before init.
     */
    public static synchronized ApplicationCycle get() {
        if (instance == null) {
            throw new IllegalStateException("ApplicationCycle is not initialised");
        }
        return instance;
    }

    /**
     * Unlike get(), this initialises on demand from any context, as long as its application
     * context is an Application.
     */
    public static ApplicationCycle get(Context context) {
        return init((Application) context.getApplicationContext());
    }

    public Application getApplication() {
        return application;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The activity resumed last, kept until it is destroyed; null when there is none.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the first started activity notifies; going from 1 to 2 notifies nobody.
        if (startedActivities == 1) {
            Log.d(TAG, "foreground");
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives with no counted
        // start, for example for an activity started before registration.
        if (startedActivities > 0) {
            startedActivities--;
            if (startedActivities == 0) {
                Log.d(TAG, "background");
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only for the tracked activity, so destroying an older activity
        // after a newer one resumed keeps the newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
