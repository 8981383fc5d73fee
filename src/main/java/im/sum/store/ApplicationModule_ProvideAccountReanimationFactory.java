/*
 * Dagger factory that calls ApplicationModule.provideAccountReanimation on each get without
 * caching, rejecting a null result with a NullPointerException.
 */
package im.sum.store;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideAccountReanimationFactory implements Factory<AccountReanimation> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideAccountReanimationFactory(ApplicationModule module) {
    // The assert runs only when assertions are enabled, so otherwise a null module is found only
    // when get calls it.
    assert module != null;
    this.module = module;
  }

  @Override
  public AccountReanimation get() {
    AccountReanimation provided = module.provideAccountReanimation();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AccountReanimation> create(ApplicationModule module) {
    return new ApplicationModule_ProvideAccountReanimationFactory(module);
  }
}
