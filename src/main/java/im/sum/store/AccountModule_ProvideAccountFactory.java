/*
 * Dagger factory that calls AccountModule.provideAccount on each get, keeping no cached value, so
 * every request yields a new Account; a null from the module becomes a NullPointerException.
 */
package im.sum.store;

import dagger.internal.Factory;

public final class AccountModule_ProvideAccountFactory implements Factory<Account> {
  private final AccountModule module;

  public AccountModule_ProvideAccountFactory(AccountModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Account get() {
    Account provided = module.provideAccount();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Account> create(AccountModule module) {
    return new AccountModule_ProvideAccountFactory(module);
  }
}
