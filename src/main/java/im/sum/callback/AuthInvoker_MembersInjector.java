/*
 * Dagger members injector for AuthInvoker: it first applies the injector for the AbstractInvoker
 * supertype, then sets bootConnectionsHandler from its provider. The constructor only stores both
 * dependencies, and create is a static factory for the same object. Each injectMembers call asks
 * the provider again.
 */
package im.sum.callback;

import dagger.MembersInjector;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class AuthInvoker_MembersInjector implements MembersInjector<AuthInvoker> {
  private final MembersInjector<AbstractInvoker<GetAuthResponse>> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public AuthInvoker_MembersInjector(
      MembersInjector<AbstractInvoker<GetAuthResponse>> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    // The asserts run only when JVM assertions are enabled; otherwise a null dependency shows up
    // later as a NullPointerException in injectMembers.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(AuthInvoker instance) {
        if (instance == null) {
          throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The supertype runs first, so the AbstractInvoker fields are set before this class's own
        // field.
        supertypeInjector.injectMembers(instance);
        instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
      }

  public static MembersInjector<AuthInvoker> create(
      MembersInjector<AbstractInvoker<GetAuthResponse>> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new AuthInvoker_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
