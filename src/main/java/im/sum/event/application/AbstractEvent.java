package im.sum.event.application;

import com.google.common.base.Optional;

import im.sum.event.listners.EventListener;
import im.sum.event.listners.SingleEventListner;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Calls listeners in registration order. A single-use listener is dropped from the queue right
 * after its first call.
 */
public abstract class AbstractEvent implements Event {

    protected ConcurrentLinkedQueue<EventListener> listners = new ConcurrentLinkedQueue<>();

    /**
     * Method calls all event Listeners
     * @param optionalEvent Optional object with event argument implementatinon
     */
    @Override
    public void onEvent(Optional<?> optionalEvent) {
        // The queue's iterator allows removal and tolerates listeners added during dispatch, which
        // may or may not be reached this round. A listener that throws stops the loop, so later
        // listeners are not called and a single-use listener stays queued.
        Iterator<EventListener> iterator = listners.iterator();
        while (iterator.hasNext()) {
            EventListener type = iterator.next();
            if(type != null){
                type.onEvent(optionalEvent);
                if(type instanceof SingleEventListner){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Method for registrate event Listners instances
     * @param listner implementation of EventListner for handling event.
     */
    @Override
    public void registrateListner(EventListener listner) {
        // Duplicates are kept, so each copy runs once per event. A null listener is rejected by
        // the queue with NullPointerException.
        listners.add(listner);
    }

}
