package im.sum.event.application;

/**
 * Event ERROR: an error to report; the argument is an ErrorArgs.
 */
public class OnError extends AbstractEvent {
}
