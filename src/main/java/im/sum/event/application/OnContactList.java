package im.sum.event.application;

/**
 * Event RECEIVE_CONTACTLIST: the contact list has arrived from the server.
 */
public class OnContactList extends AbstractEvent {
}
