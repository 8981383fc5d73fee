/*
 * Supplies LocalConfiguration to Dagger's Factory interface; each get() calls
 * ConfigurationModule.provideLocalConfiguration, so whether the same configuration object is
 * reused is decided by the module.
 */
package im.sum.store;

import im.sum.configuration.LocalConfiguration;

import dagger.internal.Factory;

public final class ConfigurationModule_ProvideLocalConfigurationFactory implements Factory<LocalConfiguration> {
  private final ConfigurationModule module;

  public ConfigurationModule_ProvideLocalConfigurationFactory(ConfigurationModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public LocalConfiguration get() {
    LocalConfiguration provided = module.provideLocalConfiguration();
    // The binding is not @Nullable, so a null configuration throws here instead of reaching code
    // that would dereference it later.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<LocalConfiguration> create(ConfigurationModule module) {
    return new ConfigurationModule_ProvideLocalConfigurationFactory(module);
  }
}
