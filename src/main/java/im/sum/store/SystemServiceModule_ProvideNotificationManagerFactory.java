/*
 * Wraps SystemServiceModule.provideNotificationManager as a Dagger Factory, so the
 * NotificationManager is fetched from the module on every get().
 */
package im.sum.store;

import android.app.NotificationManager;

import dagger.internal.Factory;

public final class SystemServiceModule_ProvideNotificationManagerFactory implements Factory<NotificationManager> {
  private final SystemServiceModule module;

  public SystemServiceModule_ProvideNotificationManagerFactory(SystemServiceModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public NotificationManager get() {
    NotificationManager provided = module.provideNotificationManager();
    // Rejecting null here surfaces a missing system service at injection time rather than at the
    // first notification posted.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<NotificationManager> create(SystemServiceModule module) {
    return new SystemServiceModule_ProvideNotificationManagerFactory(module);
  }
}
