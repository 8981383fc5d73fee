package im.sum.event.listners;

/**
 * A listener that AbstractEvent calls once and then drops.
 */
public interface SingleEventListner extends EventListener {
}
