/*
 * Fills AutoLoginActivity's injected fields. It first runs the BaseActivity injector and then sets
 * bootConnectionsHandler from its provider. create is a static factory over the same two
 * arguments.
 */
package im.sum.viewer.login;

import dagger.MembersInjector;

import im.sum.chat.BaseActivity;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import javax.inject.Provider;

public final class AutoLoginActivity_MembersInjector
    implements MembersInjector<AutoLoginActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<BootConnectionsHandler> bootConnectionsHandlerProvider;

  public AutoLoginActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert bootConnectionsHandlerProvider != null;
    this.bootConnectionsHandlerProvider = bootConnectionsHandlerProvider;
  }

  @Override
  public void injectMembers(AutoLoginActivity instance) {
    // A null instance fails at once rather than partway through injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before the activity's own field.
    supertypeInjector.injectMembers(instance);
    instance.bootConnectionsHandler = bootConnectionsHandlerProvider.get();
  }

  public static MembersInjector<AutoLoginActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<BootConnectionsHandler> bootConnectionsHandlerProvider) {
    return new AutoLoginActivity_MembersInjector(supertypeInjector, bootConnectionsHandlerProvider);
  }
}
