/*
 * Keeps push connections alive in a started, unbound service. The first onStartCommand launches a
 * background thread that calls BootConnectionsHandler.init, and isWorking stops later start
 * commands from launching more threads. onDestroy clears the flag and disconnects every client
 * through the handler.
 */
package im.sum.notifications.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import javax.inject.Inject;

public class SUMPushService extends Service {

    private static final String TAG = SUMPushService.class.getSimpleName();

    @Inject
    BootConnectionsHandler bootConnectionsHandler;
    private Thread listeningThread;
    private boolean isWorking;

    public SUMPushService() {
        // The handler field is filled by the app's injector here, before any start command can use
        // it.
        SUMApplication.app().di().inject(this);
        Log.d(TAG, "SUMPushService constructor");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (!isWorking) {
            startWebSocketConnections();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance starts with isWorking false.
        return START_STICKY;
    }

    private void startWebSocketConnections() {
        Log.d(TAG, "startWebSocketConnections");
        isWorking = true;
        listeningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // init runs off the main thread; an exception is only logged and isWorking
                    // stays true, so later start commands do not retry.
                    bootConnectionsHandler.init();
                } catch (Exception e) {
                    Log.e(TAG, " SUMPushService Exception", e);
                }
            }
        });
        listeningThread.start();
    }

    private void stopWebSocketConnections() {
        Log.d(TAG, "stopWebSocketConnections");
        isWorking = false;
        bootConnectionsHandler.disconnectAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means callers can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopWebSocketConnections();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
    }
}
