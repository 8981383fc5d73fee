/*
 * Binds broadcast receivers to services. registrateHandler registers a handler with its service
 * for the action named by its tag and records it in two static maps: by tag, and against the
 * owning service. unRegistrateHandler reverses both records and unregisters the receiver from that
 * same service, so it relies on the handler having been registered here first.
 */
package im.sum.systemevent.manager;

import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import im.sum.chat.Utils;
import im.sum.systemevent.eventhandlers.BaseHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RegistrationHandlerManager {
    private static RegistrationHandlerManager instance = new RegistrationHandlerManager();
    private static Map<String, List<BaseHandler>> handlersList = new HashMap<>();
    private static Map<BaseHandler, Service> registrationList = new HashMap<>();

    public static RegistrationHandlerManager getInstance() {
        return RegistrationHandlerManager.instance;
    }

    public void registrateHandler(BaseHandler handler, Service entity) {
        IntentFilter intentFilter = new IntentFilter(handler.getHandlerTag());
        handler.setRegistredEntity(entity);
        handler.setRegistrated(true);
        // From Android 13 on, a receiver needs an explicit export flag; not exported keeps other
        // apps' broadcasts from reaching the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            entity.registerReceiver(handler, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            entity.registerReceiver(handler, intentFilter);
        }
        List<BaseHandler> currentList = handlersList.get(handler.getHandlerTag());
        registrationList.put(handler, entity);
        if (currentList == null) {
            currentList = new LinkedList<>();
            currentList.add(handler);
            handlersList.put(handler.getHandlerTag(), currentList);
        } else {
            // Duplicates are not checked, so one handler can appear more than once in a tag's
            // list.
            currentList.add(handler);
        }
    }

    public void unRegistrateHandler(BaseHandler handler) {
        try {
            handler.setRegistrated(false);
            List<BaseHandler> currentList = handlersList.get(handler.getHandlerTag());
            if (currentList != null) {
                currentList.remove(handler);
            }
            // For a handler with no recorded service remove returns null; the resulting exception
            // is caught and logged after the handler was already marked unregistered and taken off
            // its tag list.
            registrationList.remove(handler).unregisterReceiver(handler);
        } catch (Exception e) {
            Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }
}
