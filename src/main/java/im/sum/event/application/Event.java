/*
 * Event contract: registered listeners receive an Optional argument when it fires.
 */
package im.sum.event.application;

import com.google.common.base.Optional;

import im.sum.event.listners.EventListener;

public interface Event {

    void onEvent(Optional<?> optionalEvent);
    void registrateListner(EventListener listner);

}
