package im.sum.event.application;

/**
 * Event AUTOLOGIN_RESUME: the auto-login screen has resumed.
 */
public class OnAutoLoginActivityResume extends AbstractEvent {
}
