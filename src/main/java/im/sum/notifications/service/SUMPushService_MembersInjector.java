/*
 * Dagger MembersInjector that fills the injected field of SUMPushService. injectMembers rejects a
 * null target, runs the Service supertype injector, and then sets bootConnectionsHandler from its
 * provider, asking the provider for a value on each call.
 */
package im.sum.notifications.service;

import android.app.Service;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class SUMPushService_MembersInjector implements MembersInjector<SUMPushService> {
  private final MembersInjector<Service> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public SUMPushService_MembersInjector(
      MembersInjector<Service> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    // These null checks run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(SUMPushService instance) {
    // A null target is rejected before any field is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  public static MembersInjector<SUMPushService> create(
      MembersInjector<Service> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new SUMPushService_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
