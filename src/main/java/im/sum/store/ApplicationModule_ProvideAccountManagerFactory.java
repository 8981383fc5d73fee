/*
 * Dagger factory that delegates each get to ApplicationModule.provideAccountManager without
 * caching anything, so whether callers share one AccountManager is up to that method; a null
 * result is turned into a NullPointerException.
 */
package im.sum.store;

import dagger.internal.Factory;

public final class ApplicationModule_ProvideAccountManagerFactory implements Factory<AccountManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideAccountManagerFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public AccountManager get() {
    AccountManager provided = module.provideAccountManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AccountManager> create(ApplicationModule module) {
    return new ApplicationModule_ProvideAccountManagerFactory(module);
  }
}
