package im.sum.event.application;

/**
 * Event UPDATE_CONTACTS: the contact list has changed.
 */
public class OnUpdateContacts extends AbstractEvent {
}
