/*
 * Copies dependencies into the @Inject fields of SUMApplication for Dagger. It keeps one Provider
 * per injected field plus an injector for the Application supertype. injectMembers first runs the
 * supertype injector, then calls get() on each provider and assigns the result directly to the
 * package-private field. The static create method is a factory that only forwards its arguments to
 * the constructor.
 */
package im.sum.store;

import android.app.AlarmManager;
import android.app.Application;

import dagger.MembersInjector;

import im.sum.configuration.ContextConfiguration;
import im.sum.configuration.LocalConfiguration;
import im.sum.store.synchronization.ContactsSynchronization;

import javax.inject.Provider;

/**
 * Field assignment works because the injected fields of SUMApplication are package-private and
 * this class is in the same package.
 */
public final class SUMApplication_MembersInjector implements MembersInjector<SUMApplication> {
  private final MembersInjector<Application> supertypeInjector;
  private final Provider<ContextConfiguration> confProvider;
  private final Provider<AccountReanimation> reanimationProvider;
  private final Provider<LocalConfiguration> localConfigurationProvider;
  private final Provider<AccountManager> accountManagerProvider;
  private final Provider<AlarmManager> alarmManagerProvider;
  private final Provider<ConnectionRestCycleManager> connectionRestCycleManagerProvider;
  private final Provider<ContactsSynchronization> contactsSynchronizationProvider;

  public SUMApplication_MembersInjector(
      MembersInjector<Application> supertypeInjector,
      Provider<ContextConfiguration> confProvider,
      Provider<AccountReanimation> reanimationProvider,
      Provider<LocalConfiguration> localConfigurationProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AlarmManager> alarmManagerProvider,
      Provider<ConnectionRestCycleManager> connectionRestCycleManagerProvider,
      Provider<ContactsSynchronization> contactsSynchronizationProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later at get().
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert confProvider != null;
    this.confProvider = confProvider;
    assert reanimationProvider != null;
    this.reanimationProvider = reanimationProvider;
    assert localConfigurationProvider != null;
    this.localConfigurationProvider = localConfigurationProvider;
    assert accountManagerProvider != null;
    this.accountManagerProvider = accountManagerProvider;
    assert alarmManagerProvider != null;
    this.alarmManagerProvider = alarmManagerProvider;
    assert connectionRestCycleManagerProvider != null;
    this.connectionRestCycleManagerProvider = connectionRestCycleManagerProvider;
    assert contactsSynchronizationProvider != null;
    this.contactsSynchronizationProvider = contactsSynchronizationProvider;
  }

  @Override
  public void injectMembers(SUMApplication instance) {
    // A null target fails here with NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs before the fields of this class are set.
    supertypeInjector.injectMembers(instance);
    // Whether each get() gives a shared or a new object depends on how the binding is scoped in
    // the component.
    instance.conf = confProvider.get();
    instance.reanimation = reanimationProvider.get();
    instance.localConfiguration = localConfigurationProvider.get();
    instance.accountManager = accountManagerProvider.get();
    instance.alarmManager = alarmManagerProvider.get();
    instance.connectionRestCycleManager = connectionRestCycleManagerProvider.get();
    instance.contactsSynchronization = contactsSynchronizationProvider.get();
  }

  /**
   * Gives the same result as calling the constructor with these arguments in the same order.
   */
  public static MembersInjector<SUMApplication> create(
      MembersInjector<Application> supertypeInjector,
      Provider<ContextConfiguration> confProvider,
      Provider<AccountReanimation> reanimationProvider,
      Provider<LocalConfiguration> localConfigurationProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AlarmManager> alarmManagerProvider,
      Provider<ConnectionRestCycleManager> connectionRestCycleManagerProvider,
      Provider<ContactsSynchronization> contactsSynchronizationProvider) {
    return new SUMApplication_MembersInjector(
        supertypeInjector,
        confProvider,
        reanimationProvider,
        localConfigurationProvider,
        accountManagerProvider,
        alarmManagerProvider,
        connectionRestCycleManagerProvider,
        contactsSynchronizationProvider);
  }
}
