/*
 * Exposes ApplicationModule.providePushDb through Dagger's Factory interface; each get() delegates
 * to the module, so whether one PushDbHelper is shared depends on the module.
 */
package im.sum.store;

import im.sum.notifications.service.pushboot.db.PushDbHelper;

import dagger.internal.Factory;

public final class ApplicationModule_ProvidePushDbFactory implements Factory<PushDbHelper> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidePushDbFactory(ApplicationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PushDbHelper get() {
    // A null result is refused here because the binding is not marked @Nullable, so a missing
    // helper fails at injection time.
    PushDbHelper provided = module.providePushDb();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PushDbHelper> create(ApplicationModule module) {
    return new ApplicationModule_ProvidePushDbFactory(module);
  }
}
