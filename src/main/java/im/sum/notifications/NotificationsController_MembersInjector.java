/*
 * Dagger member injector that fills NotificationsController.notificationManager from a Provider. A
 * caller obtains one through create and must call injectMembers on the singleton before it posts
 * notices.
 */
package im.sum.notifications;

import android.app.NotificationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationsController_MembersInjector implements MembersInjector<NotificationsController> {
  private final Provider<NotificationManager> notificationManagerProvider;

  public NotificationsController_MembersInjector(
      Provider<NotificationManager> notificationManagerProvider) {
    // This check runs only when Java assertions are enabled.
    assert notificationManagerProvider != null;
    this.notificationManagerProvider = notificationManagerProvider;
  }

  @Override
  public void injectMembers(NotificationsController instance) {
    // A null target throws NullPointerException; otherwise each call takes a value from the
    // provider and overwrites the field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.notificationManager = notificationManagerProvider.get();
  }

  public static MembersInjector<NotificationsController> create(
      Provider<NotificationManager> notificationManagerProvider) {
    return new NotificationsController_MembersInjector(notificationManagerProvider);
  }
}
