/*
 * Dagger MembersInjector for BootConnectionsHandler: injectMembers rejects a null target and then
 * sets dbHelper from the provider. No supertype injector is involved.
 */
package im.sum.notifications.service.pushboot;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.db.PushDbHelper;

import javax.inject.Provider;

public final class BootConnectionsHandler_MembersInjector implements MembersInjector<BootConnectionsHandler> {
  private final Provider<PushDbHelper> dbHelperProvider;

  public BootConnectionsHandler_MembersInjector(Provider<PushDbHelper> dbHelperProvider) {
    // The null check runs only when Java assertions are enabled.
    assert dbHelperProvider != null;
    this.dbHelperProvider = dbHelperProvider;
  }

  @Override
  public void injectMembers(BootConnectionsHandler instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dbHelper = dbHelperProvider.get();
  }

  public static MembersInjector<BootConnectionsHandler> create(Provider<PushDbHelper> dbHelperProvider) {
    return new BootConnectionsHandler_MembersInjector(dbHelperProvider);
  }
}
