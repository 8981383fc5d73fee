/*
 * Singleton hub with two channels. The first is a map from EventType to Event objects, supplied
 * whole by registrateEvents, through which onEvent dispatches with an optional value. The second
 * is a Guava EventBus that posts arbitrary objects to registered subscribers. The map must be
 * registered before registrateListner or onEvent is called.
 */
package im.sum.event;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;

import im.sum.event.application.Event;
import im.sum.event.listners.EventListener;
import im.sum.utils.Log;

import java.util.Map;

public class EventController {

    private static final String TAG = EventController.class.getSimpleName();
    private static EventController instance = new EventController();
    private Map<EventType, Event> events;
    private EventBus eventBus = new EventBus();

    private EventController() {
    }

    public static EventController getInstance() {
        return instance;
    }

    /**
     * Replaces the whole map and keeps the caller's map object, so later changes the caller makes
     * to it are seen here.
     */
    public void registrateEvents(Map<EventType, Event> events) {
        this.events = events;
    }

    public void registrateListner(EventType type, EventListener listener) {
        // Throws NullPointerException if no map is registered or the type has no entry.
        events.get(type).registrateListner(listener);
    }

    /**
     * Passes Optional.absent() for events that carry no value. A missing map and an unknown type
     * raise the same RuntimeException.
     */
    public void onEvent(EventType event) {
        if (events != null && events.get(event) != null) {
            Log.d(TAG, "event " + event);
            events.get(event).onEvent(Optional.absent());
        } else
            throw new RuntimeException("Events list not registered");
    }

    public void onEvent(EventType event, Optional<?> value) {
        if (events != null && events.get(event) != null) {
            Log.d(TAG, "event " + event);
            events.get(event).onEvent(value);
        } else
            throw new RuntimeException("Events list not registered");
    }

    /**
     * Static shortcut that posts on the singleton's bus, the same as getInstance().post(event).
     */
    public static void e(Object event) {
        getInstance().eventBus.post(event);
    }

    public void register(Object object) {
        eventBus.register(object);
    }

    public void post(Object event) {
        eventBus.post(event);
    }

    public void unregister(Object object) {
        eventBus.unregister(object);
    }
}
