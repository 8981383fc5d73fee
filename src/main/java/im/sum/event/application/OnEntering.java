package im.sum.event.application;

/**
 * Event ENTERING: the main screen is shown; the argument is that activity.
 */
public class OnEntering extends AbstractEvent {
}
