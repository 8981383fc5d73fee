/*
 * Callback contract: receives an event's Optional argument, which may be absent.
 */
package im.sum.event.listners;

import com.google.common.base.Optional;

public interface EventListener {

    void onEvent(Optional<?> optionalEvent);

}
