/*
 * Exposes ConnectionRestCycleManager through Dagger's Factory interface; each get() calls
 * SystemServiceModule.provideConnectionRestCycleManager, and any sharing of one instance is up to
 * the module.
 */
package im.sum.store;

import dagger.internal.Factory;

public final class SystemServiceModule_ProvideConnectionRestCycleManagerFactory implements Factory<ConnectionRestCycleManager> {
  private final SystemServiceModule module;

  public SystemServiceModule_ProvideConnectionRestCycleManagerFactory(SystemServiceModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ConnectionRestCycleManager get() {
    ConnectionRestCycleManager provided = module.provideConnectionRestCycleManager();
    // A null result throws here, because injected fields of this type are treated as non-null.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ConnectionRestCycleManager> create(SystemServiceModule module) {
    return new SystemServiceModule_ProvideConnectionRestCycleManagerFactory(module);
  }
}
