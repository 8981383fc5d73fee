/*
 * Acts as a process-wide singleton that keeps, for each username, the latest
 * ProfileNotificationEvent of each Type, and maps numeric ids to events so a dialog can find its
 * event. add gives each event the next counter value as its id, stores it, disables any earlier
 * event with the same user and type, then shows it. A dialog later passes that id to bindDialog.
 * removeDialogLink drops only the id mapping; eventStorage keeps the event until a newer one of
 * the same type replaces it.
 */
package im.sum.controllers.messages.handlers;

import im.sum.event.ProfileNotificationEvent;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.ProfileNotificationDialog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DialogNotificationHandler {
    static final String TAG = DialogNotificationHandler.class.getSimpleName();
    final String ACTION = "action";
    final String ENTER_ANOTHER_DEVICE = "EnterAnotherDevice";

    /**
     * Next id to assign. It starts at 0 and rises by one for each event add accepts.
     */
    int eventCounter;

    ConcurrentHashMap<String,HashMap<ProfileNotificationEvent.Type,ProfileNotificationEvent>> eventStorage;
    ConcurrentHashMap<Integer,ProfileNotificationEvent> eventIdBind;

    private DialogNotificationHandler(){
        eventCounter = 0;
        eventStorage = new ConcurrentHashMap<>();
        eventIdBind = new ConcurrentHashMap<>();
    }

    public static DialogNotificationHandler getInstance(){
        return DialogNotificationSingletoneHandler.instance;
    }

    /**
     * Returns false only for a null event. Example: the first type-X event for user "a" gets id 0.
     * A second type-X event for "a" gets id 1, replaces the first in storage, and disables it,
     * while id 0 still resolves in eventIdBind until removeDialogLink(0).
     */
    public boolean add(ProfileNotificationEvent event){
        boolean added = false;

        if(event != null){
            if (eventStorage.get(event.getUsername()) == null) {
                eventStorage.put(event.getUsername(), new HashMap<ProfileNotificationEvent.Type, ProfileNotificationEvent>());
                HashMap<ProfileNotificationEvent.Type, ProfileNotificationEvent> userStorage = eventStorage.get(event.getUsername());
                event.setId(eventCounter);
                userStorage.put(event.getType(), event);
                eventIdBind.put(eventCounter, event);
                event.show();
            } else {
                HashMap<ProfileNotificationEvent.Type, ProfileNotificationEvent> userStorage = eventStorage.get(event.getUsername());
                event.setId(eventCounter);
                ProfileNotificationEvent previousEvent = userStorage.put(event.getType(), event);
                eventIdBind.put(eventCounter, event);
                if (previousEvent != null) {
                    try {
                        // A failure while disabling the old event is only logged, so the new event
                        // is still shown.
                        previousEvent.setIsEnabled(false);
                    } catch (Exception e) {
                        Log.d(TAG, "exception: " + e);
                    }
                }
                event.show();
            }
            eventCounter++;
            added = true;
        }

        return added;
    }

    /**
     * An unknown or already removed id does nothing.
     */
    public void bindDialog(final Integer id, final ProfileNotificationDialog dialog){
        ProfileNotificationEvent event = eventIdBind.get(id);

        if(event != null) {
            event.bindDialog(dialog);
        }
    }

    public void removeDialogLink(int id){
        eventIdBind.remove(id);
    }

    /**
     * The instance is created when getInstance first touches this holder class.
     */
    private static class DialogNotificationSingletoneHandler{
        private static final DialogNotificationHandler instance = new DialogNotificationHandler();
    }
}
