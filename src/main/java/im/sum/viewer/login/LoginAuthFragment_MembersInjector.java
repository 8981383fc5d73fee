/*
 * Sets the bootConnectionsHandler field of a LoginAuthFragment from a provider, after the Fragment
 * supertype injector has handled the inherited members of the same instance. The static create
 * method only wraps the constructor, so both routes give an injector holding the same two
 * references for its whole life.
 */
package im.sum.viewer.login;

import android.app.Fragment;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class LoginAuthFragment_MembersInjector implements MembersInjector<LoginAuthFragment> {
  private final MembersInjector<Fragment> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public LoginAuthFragment_MembersInjector(
      MembersInjector<Fragment> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(LoginAuthFragment instance) {
    // A null instance is rejected before either injector runs, so nothing is partly injected.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get() is called on every injection, so each fragment receives whatever the provider returns
    // at that moment.
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  public static MembersInjector<LoginAuthFragment> create(
      MembersInjector<Fragment> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new LoginAuthFragment_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
