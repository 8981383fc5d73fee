/*
 * Dagger factory for ContactsSynchronization that needs the SUMApplication, which it takes from an
 * injected Provider rather than holding directly. Both dependencies are stored at construction and
 * used on each get.
 */
package im.sum.store;

import dagger.internal.Factory;

import im.sum.store.synchronization.ContactsSynchronization;

import javax.inject.Provider;

public final class ApplicationModule_ProvideContactsSynchronizationFactory
    implements Factory<ContactsSynchronization> {
  private final ApplicationModule module;
  private final Provider<SUMApplication> sumApplicationProvider;

  public ApplicationModule_ProvideContactsSynchronizationFactory(
      ApplicationModule module, Provider<SUMApplication> sumApplicationProvider) {
    assert module != null;
    this.module = module;
    assert sumApplicationProvider != null;
    this.sumApplicationProvider = sumApplicationProvider;
  }

  @Override
  public ContactsSynchronization get() {
    // The application is fetched from its provider again on every get, then handed to
    // provideContactsSynchronization. No result is cached here, so each call reaches the module
    // again.
    ContactsSynchronization provided =
        module.provideContactsSynchronization(sumApplicationProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ContactsSynchronization> create(
      ApplicationModule module, Provider<SUMApplication> sumApplicationProvider) {
    return new ApplicationModule_ProvideContactsSynchronizationFactory(module, sumApplicationProvider);
  }
}
