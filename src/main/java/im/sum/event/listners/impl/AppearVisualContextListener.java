/*
 * Handles the appearance of a visual Context. The event argument must be a Context, which is used
 * to raise the update notification when the handler's update check passes. The same Context opens
 * a yes/no dialog for each stored double-device event not yet shown. Each event is marked shown
 * after its dialog starts, so later calls skip it. Any exception is caught and logged, so the
 * event source never sees a failure.
 */
package im.sum.event.listners.impl;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;

import im.sum.chat.Utils;
import im.sum.controllers.UpdateHandler;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.controllers.messages.handlers.EnterAnotherDeviceHandler;
import im.sum.event.DoubleDeviceEvent;
import im.sum.event.listners.EventListener;
import im.sum.notifications.NotificationsController;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.AnotherDeviceYNDialog;

import java.util.Map;

public class AppearVisualContextListener implements EventListener {
    private String TAG = AppearVisualContextListener.class.getSimpleName();
    private final SUMApplication application = SUMApplication.app();
    private Context context;
    @Override
    public void onEvent(Optional<?> optional) {
        try {
            Log.d(TAG, "optional: " + optional.orNull());
            if (optional.isPresent()) {
                // A non-Context argument throws ClassCastException here, and the catch below logs
                // it.
                context = (Context) optional.get();

                UpdateHandler handler = UpdateHandler.getInstance();
                if (handler.checkUpdateCode("upd_01")) {
                    NotificationsController.getInstance().showNeedToUpdateNotification();
                }
                EnterAnotherDeviceHandler handlerDeviceAlt = EnterAnotherDeviceHandler.getInstance();
                handlerDeviceAlt.getEventStorage();

                DoubleDeviceAltHandler handlerDoubleAlt = DoubleDeviceAltHandler.getInstance();
                Map<String, DoubleDeviceEvent> eventDoubleAltStorage = handlerDoubleAlt.getEventStorage();
                // If startActivity throws, the loop stops, and the remaining events stay unshown
                // until the next call.
                for (DoubleDeviceEvent event: eventDoubleAltStorage.values()) {
                    if (!event.isShowed()) {
                        Intent intent = new Intent(context, AnotherDeviceYNDialog.class);
                        // Starting an activity from a Context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("LOGIN", event.getAccount().getLogin());
                        context.startActivity(intent);
                        event.setIsShowed(true);
                    }
                }
            }
        }catch (Exception e){
            Log.d(TAG, "exc: " + e);
            Utils.writeLog(AppearVisualContextListener.class.getName(), e);
        }
    }
}
