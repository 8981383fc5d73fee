package im.sum.event;

/**
 * Keys of the application events registered with EventController.
 */
public enum EventType {
    RECEIVE_CONTACTLIST, ENTERING, UPDATE_CONTACTS, AUTH_ALT_LOGIN, CHAT_CREATE, CHANGE_STATUS,
    AUTOLOGIN_RESUME, ERROR
}
