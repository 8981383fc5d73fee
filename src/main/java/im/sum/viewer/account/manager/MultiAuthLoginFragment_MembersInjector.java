/*
 * Fills the dependencies of a MultiAuthLoginFragment through Dagger's MembersInjector interface.
 * injectMembers first runs the injector for the Fragment supertype and then sets the
 * bootConnectionsHandler field. Because it calls the provider on every injection, whether
 * instances are shared depends on that provider.
 */
package im.sum.viewer.account.manager;

import android.app.Fragment;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class MultiAuthLoginFragment_MembersInjector implements MembersInjector<MultiAuthLoginFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public MultiAuthLoginFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(MultiAuthLoginFragment instance) {
    // A null instance is rejected with a NullPointerException before either injector is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  /**
   * Static factory that takes the same two arguments as the constructor.
   */
  public static MembersInjector<MultiAuthLoginFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new MultiAuthLoginFragment_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
