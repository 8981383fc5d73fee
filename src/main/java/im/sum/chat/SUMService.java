/*
 * Background service that wires up the app's event machinery while it lives. onCreate publishes
 * the instance, starts the request controller and ringtone, loads localized "today at" and
 * "yesterday at" strings, and registers three event handlers and three encryption/decryption
 * engines. onDestroy cancels notifications, closes every account's connections, unregisters the
 * handlers and cancels the timed disconnect-all broadcast. Removing the task signs everything out,
 * removes all accounts and ends the process. onBind returns null, so the service is started rather
 * than bound.
 */
package im.sum.chat;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import im.sum.apihandler.RequestsExecutor;
import im.sum.notifications.RingtonePlayer;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.AbstractEngine;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.systemevent.eventhandlers.otherhandlers.ChangeContactsConnectionStatusHandler;
import im.sum.systemevent.eventhandlers.otherhandlers.ClearAllBuffersHandler;
import im.sum.systemevent.eventhandlers.otherhandlers.SetConnectionStatusHandler;
import im.sum.systemevent.eventhandlers.security.DecryptionDialogEngine;
import im.sum.systemevent.eventhandlers.security.DecryptionEngine;
import im.sum.systemevent.eventhandlers.security.EncryptionEngine;
import im.sum.systemevent.manager.EngineCenter;
import im.sum.systemevent.manager.RegistrationHandlerManager;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SUMService extends Service {

    public static final String TAG = SUMService.class.getSimpleName();
    /**
     * Set in onCreate; getSumService returns null until the service has been created.
     */
    private static SUMService instance;
    /**
     * English defaults, replaced with localized strings in onCreate.
     */
    public String today = "today at";
    public String yesterday = "yesterday at";
    /**
     * Static so removeForeground can cancel notifications; it stays null until onCreate runs.
     */
    public static NotificationManager nm;
    private RegistrationHandlerManager manager;
    private BaseHandler[] handlers;
    private List<AbstractEngine> engineList = new LinkedList<>();

    public static Context getSumContext() {
        return SUMApplication.app();
    }

    public static SUMService getSumService() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        instance = this;
        RequestsExecutor.getInstance().initializeRequestController();
        RingtonePlayer.getInstance().updateRingtone();
        today = getResources().getString(R.string.today_at);
        yesterday = getResources().getString(R.string.yesterday_at);
        NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        StaticData.SearchContactsBuffer = new ArrayList<>();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager = RegistrationHandlerManager.getInstance();
        // Each handler is constructed with the event name it will be registered under with the
        // manager.
        handlers = new BaseHandler[]{
                new ChangeContactsConnectionStatusHandler("im.sum.chat.SUMService.setAllContactsConnectionStatusToOffline"),
                new ClearAllBuffersHandler("im.sum.chat.SUMService.ClearAllBuffers"),
                new SetConnectionStatusHandler("im.sum.chat.setConnectionStatus"),
        };

        for (BaseHandler handler : handlers) {
            manager.registrateHandler(handler, this);
        }

        // Engines are registered with EngineCenter in list order.
        engineList = new LinkedList<>();
        engineList.add(new EncryptionEngine());
        engineList.add(new DecryptionEngine());
        engineList.add(new DecryptionDialogEngine());

        for (AbstractEngine engine :
                engineList) {
            EngineCenter.getInstance().registrate(engine);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
        // Account numbers run from 1 to the list size inclusive.
        for (int i = 1; i <= SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i++) {
            SUMApplication.app().getAccountManager().getAccount(i).getConnections().close();
        }

        // Unregisters exactly the handlers registered in onCreate.
        for (BaseHandler handler :
                handlers) {
            manager.unRegistrateHandler(handler);
        }


        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentDisconnectALL = new Intent("im.sum.chat.MainActivity.BROADCAST_ACTION_DISCONNECT_ALL_BY_TIMER");
        // AlarmManager.cancel matches alarms by an equal intent, so this intent's action and
        // request code 0 must match the one used when the alarm was set.
        PendingIntent pIntent1 = PendingIntent.getBroadcast(this, 0, intentDisconnectALL, 0);
        am.cancel(pIntent1);

        Log.d(TAG, "onDestroy");
        // The application is told last, after connections and handlers are closed.
        SUMApplication.app().onServiceDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SUMApplication.app().onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved: " + rootIntent);
        // Clears the shown-notification, logged-in and authenticated flags before the accounts are
        // removed.
        StaticData.showNotify = false;
        SUMApplication.app().setIsLogged(false);
        StaticData.isAuthed = false;
        stopForeground(true);
        if (SUMApplication.app().getAccountManager().getCurrentAccountsListSize() >= 1) {
            // Walks from the highest account number down to 1, skipping numbers with no account.
            for (int i = SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i >= 1; i--) {
                if (SUMApplication.app().getAccountManager().getAccount(i) != null) {
                    SUMApplication.app().getAccountManager().removeAccount(i);
                }
            }
        }
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1);
        nMgr.cancel(3);
        nMgr.cancel(77777);
        nMgr.cancel(99999);
        stopSelf();
        // Ends the whole process after stopSelf, so all static state such as the cached singletons
        // is lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void removeForeground() {
        // A null nm means onCreate never ran, so there is no foreground notification to remove.
        if (nm != null) {
            stopForeground(true);
            nm.cancel(1);
            nm.cancel(99999);
        }
    }
}
