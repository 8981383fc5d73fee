/*
 * Dagger member injector that passes one value from each of its two providers to
 * ContextConfiguration.configure.
 */
package im.sum.configuration;

import dagger.MembersInjector;

import im.sum.store.SUMApplication;

import javax.inject.Provider;

public final class ContextConfiguration_MembersInjector
    implements MembersInjector<ContextConfiguration> {
  private final Provider<SUMApplication> applicationContextProvider;
  private final Provider<LocalConfiguration> localConfigProvider;

  public ContextConfiguration_MembersInjector(
      Provider<SUMApplication> applicationContextProvider,
      Provider<LocalConfiguration> localConfigProvider) {
    // These checks run only when assertions are enabled; otherwise null providers are kept and
    // fail later in injectMembers.
    assert applicationContextProvider != null;
    this.applicationContextProvider = applicationContextProvider;
    assert localConfigProvider != null;
    this.localConfigProvider = localConfigProvider;
  }

  @Override
  public void injectMembers(ContextConfiguration instance) {
    // A null target fails here before either provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Both providers are queried again on each injection, and configure runs its whole setup each
    // time.
    instance.configure(applicationContextProvider.get(), localConfigProvider.get());
  }

  public static MembersInjector<ContextConfiguration> create(
      Provider<SUMApplication> applicationContextProvider,
      Provider<LocalConfiguration> localConfigProvider) {
    return new ContextConfiguration_MembersInjector(
        applicationContextProvider, localConfigProvider);
  }
}
