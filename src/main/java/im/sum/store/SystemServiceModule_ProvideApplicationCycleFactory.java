/*
 * Adapts SystemServiceModule.provideApplicationCycle to Dagger's Factory, delegating on every
 * get(); reuse of one ApplicationCycle is up to the module.
 */
package im.sum.store;

import dagger.internal.Factory;

public final class SystemServiceModule_ProvideApplicationCycleFactory implements Factory<ApplicationCycle> {
  private final SystemServiceModule module;

  public SystemServiceModule_ProvideApplicationCycleFactory(SystemServiceModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ApplicationCycle get() {
    ApplicationCycle provided = module.provideApplicationCycle();
    // The binding is not @Nullable, so a null ApplicationCycle throws at injection instead of
    // being handed on.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ApplicationCycle> create(SystemServiceModule module) {
    return new SystemServiceModule_ProvideApplicationCycleFactory(module);
  }
}
