package im.sum.event.application;

/**
 * Event CHANGE_STATUS: the user has changed the own status.
 */
public class OnChangeStatus extends AbstractEvent {
}
