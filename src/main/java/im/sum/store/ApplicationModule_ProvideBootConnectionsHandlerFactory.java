/*
 * Dagger factory that calls ApplicationModule.provideBootConnectionsHandler on each get without
 * keeping the result, and throws a NullPointerException when the module returns null.
 */
package im.sum.store;

import im.sum.notifications.service.pushboot.BootConnectionsHandler;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideBootConnectionsHandlerFactory implements Factory<BootConnectionsHandler> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideBootConnectionsHandlerFactory(ApplicationModule module) {
    // The assert runs only when assertions are enabled; otherwise a null module passes here and
    // fails later in get.
    assert module != null;
    this.module = module;
  }

  @Override
  public BootConnectionsHandler get() {
    BootConnectionsHandler provided = module.provideBootConnectionsHandler();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<BootConnectionsHandler> create(ApplicationModule module) {
    return new ApplicationModule_ProvideBootConnectionsHandlerFactory(module);
  }
}
