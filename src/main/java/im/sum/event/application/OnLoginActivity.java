package im.sum.event.application;

/**
 * Event AUTH_ALT_LOGIN: the session login on the auth connection has succeeded.
 */
public class OnLoginActivity extends AbstractEvent {
}
