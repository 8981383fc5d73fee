/*
 * Supplies system services and app-wide lifecycle objects built from the SUMApplication passed in.
 * The alarm and notification managers come from getSystemService.
 * provideConnectionRestCycleManager builds its dependencies by calling provideAlarmManager and
 * provideApplicationCycle directly rather than taking them as parameters.
 */
package im.sum.store;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Singleton;

public class SystemServiceModule {
    private final SUMApplication app;

    public SystemServiceModule(SUMApplication app) {
        this.app = app;
    }

    @Singleton
    AlarmManager provideAlarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Singleton
    NotificationManager provideNotificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Singleton
    ConnectionRestCycleManager provideConnectionRestCycleManager() {
        return new ConnectionRestCycleManager(provideAlarmManager(), provideApplicationCycle());
    }

    @Singleton
    ApplicationCycle provideApplicationCycle() {
        return ApplicationCycle.init(app);
    }
}
