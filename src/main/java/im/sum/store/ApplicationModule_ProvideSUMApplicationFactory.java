/*
 * Hands out the SUMApplication through Dagger's Factory interface by asking
 * ApplicationModule.provideSUMApplication on each get().
 */
package im.sum.store;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideSUMApplicationFactory implements Factory<SUMApplication> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSUMApplicationFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SUMApplication get() {
    SUMApplication provided = module.provideSUMApplication();
    // Throwing here rather than returning null keeps a missing application object from being
    // injected into consumers that assume non-null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SUMApplication> create(ApplicationModule module) {
    return new ApplicationModule_ProvideSUMApplicationFactory(module);
  }
}
