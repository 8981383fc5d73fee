/*
 * Supplies the AlarmManager via Dagger's Factory interface, asking
 * SystemServiceModule.provideAlarmManager on each get() and failing fast on null.
 */
package im.sum.store;

import android.app.AlarmManager;

import dagger.internal.Factory;

public final class SystemServiceModule_ProvideAlarmManagerFactory implements Factory<AlarmManager> {
  private final SystemServiceModule module;

  public SystemServiceModule_ProvideAlarmManagerFactory(SystemServiceModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public AlarmManager get() {
    // A null service would break every caller that schedules alarms, so it is rejected here with a
    // NullPointerException.
    AlarmManager provided = module.provideAlarmManager();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<AlarmManager> create(SystemServiceModule module) {
    return new SystemServiceModule_ProvideAlarmManagerFactory(module);
  }
}
