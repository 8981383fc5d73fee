/*
 * Dagger factory that calls ApplicationModule.provideContextConfiguration on each get without
 * caching, and rejects a null result with a NullPointerException.
 */
package im.sum.store;

import im.sum.configuration.ContextConfiguration;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideContextConfigurationFactory implements Factory<ContextConfiguration> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideContextConfigurationFactory(ApplicationModule module) {
    // The assert runs only when assertions are enabled, so otherwise a null module is found only
    // at the first get.
    assert module != null;
    this.module = module;
  }

  @Override
  public ContextConfiguration get() {
    ContextConfiguration provided = module.provideContextConfiguration();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ContextConfiguration> create(ApplicationModule module) {
    return new ApplicationModule_ProvideContextConfigurationFactory(module);
  }
}
