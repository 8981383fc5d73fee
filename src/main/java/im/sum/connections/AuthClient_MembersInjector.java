/*
 * Fills AuthClient's injected fields. The supertype injector first fills the members declared by
 * BaseClient, then bootConnectionsHandler is taken from its provider's get on each injection. The
 * create factory only builds an injector from those two dependencies.
 */
package im.sum.connections;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class AuthClient_MembersInjector implements MembersInjector<AuthClient> {
  private final MembersInjector<BaseClient> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public AuthClient_MembersInjector(
      MembersInjector<BaseClient> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    // These null checks take effect only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(AuthClient instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class members are injected before the subclass field.
    supertypeInjector.injectMembers(instance);
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  public static MembersInjector<AuthClient> create(
      MembersInjector<BaseClient> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new AuthClient_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
