/*
 * Dagger members injector for AccountConnections: it holds a provider for BootConnectionsHandler
 * and assigns the value from get() to the instance's package-private field each time injectMembers
 * runs.
 */
package im.sum.connections;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class AccountConnections_MembersInjector implements MembersInjector<AccountConnections> {
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public AccountConnections_MembersInjector(
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    // The null check on the provider only runs when Java assertions are enabled.
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(AccountConnections instance) {
    // A null instance fails right away with NullPointerException instead of failing on the field
    // write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  public static MembersInjector<AccountConnections> create(
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new AccountConnections_MembersInjector(bootConnectionsHandlerProvider);
  }
}
