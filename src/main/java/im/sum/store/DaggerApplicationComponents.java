/*
 * Builds the application's object graph from three modules and passes its parts to activities,
 * services and other classes through the inject methods. The Builder collects the modules, build()
 * checks them, and the constructor runs initialize once. initialize wraps each module factory in a
 * ScopedProvider, so each dependency is created on first request and shared after that. Each
 * inject call hands its target to a members injector wired in initialize, and that injector pulls
 * the values it needs from the shared providers.
 */
package im.sum.store;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import im.sum.apihandler.RequestsExecutor;
import im.sum.apihandler.RequestsExecutor_MembersInjector;
import im.sum.callback.AuthInvoker;
import im.sum.callback.AuthInvoker_MembersInjector;
import im.sum.configuration.ContextConfiguration;
import im.sum.configuration.ContextConfiguration_MembersInjector;
import im.sum.configuration.LocalConfiguration;
import im.sum.connections.AccountConnections;
import im.sum.connections.AccountConnections_MembersInjector;
import im.sum.connections.AuthClient;
import im.sum.connections.AuthClient_MembersInjector;
import im.sum.event.Notifier;
import im.sum.event.Notifier_MembersInjector;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.NotificationsController_MembersInjector;
import im.sum.notifications.service.SUMPushService;
import im.sum.notifications.service.SUMPushService_MembersInjector;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.notifications.service.pushboot.BootConnectionsHandler_MembersInjector;
import im.sum.notifications.service.pushboot.db.PushDbHelper;
import im.sum.store.synchronization.ContactsSynchronization;
import im.sum.viewer.account.manager.MultiAuthLoginFragment;
import im.sum.viewer.account.manager.MultiAuthLoginFragment_MembersInjector;
import im.sum.viewer.login.AutoLoginActivity;
import im.sum.viewer.login.AutoLoginActivity_MembersInjector;
import im.sum.viewer.login.LoginActivity;
import im.sum.viewer.login.LoginActivity_MembersInjector;
import im.sum.viewer.login.LoginAuthFragment;
import im.sum.viewer.login.LoginAuthFragment_MembersInjector;

import javax.inject.Provider;

/**
 * Only build() creates an instance, through the private constructor, so every field below is set
 * before any inject method can run.
 */
public final class DaggerApplicationComponents implements ApplicationComponents {
    /**
     * Each Provider field holds a ScopedProvider. The first get() calls the module factory, and
     * every later get() returns that same cached object for the life of this component.
     */
    private Provider<AccountManager> provideAccountManagerProvider;

    private Provider<ContextConfiguration> provideContextConfigurationProvider;

    private Provider<AccountReanimation> provideAccountReanimationProvider;

    private Provider<LocalConfiguration> provideLocalConfigurationProvider;

    private Provider<AlarmManager> provideAlarmManagerProvider;

    private Provider<NotificationManager> provideNotificationManagerProvider;

    private Provider<ConnectionRestCycleManager> provideConnectionRestCycleManagerProvider;

    private Provider<ApplicationCycle> provideApplicationCycleProvider;

    private Provider<SUMApplication> provideSUMApplicationProvider;

    private Provider<ContactsSynchronization> provideContactsSynchronizationProvider;

    /**
     * Each MembersInjector field fills the injectable members of one target type from the
     * providers above. Each is bound once in initialize and reused for every inject call of that
     * type.
     */
    private MembersInjector<SUMApplication> sUMApplicationMembersInjector;

    private Provider<Context> provideContextProvider;

    private MembersInjector<Notifier> notifierMembersInjector;

    private MembersInjector<RequestsExecutor> requestsExecutorMembersInjector;

    private MembersInjector<ContextConfiguration> contextConfigurationMembersInjector;

    private MembersInjector<NotificationsController> notificationsControllerMembersInjector;

    private Provider<PushDbHelper> providePushDbProvider;

    private MembersInjector<BootConnectionsHandler> bootConnectionsHandlerMembersInjector;

    private MembersInjector<SumPushAccount> sumPushAccountMembersInjector;

    private Provider<BootConnectionsHandler> provideBootConnectionsHandlerProvider;

    private MembersInjector<AuthClient> authClientMembersInjector;

    private MembersInjector<LoginActivity> loginActivityMembersInjector;

    private MembersInjector<AuthInvoker> authInvokerMembersInjector;

    private MembersInjector<AutoLoginActivity> autoLoginActivityMembersInjector;

    private MembersInjector<LoginAuthFragment> loginAuthFragmentMembersInjector;

    private MembersInjector<MultiAuthLoginFragment> multiAuthLoginFragmentMembersInjector;

    private MembersInjector<SUMPushService> sUMPushServiceMembersInjector;

    private MembersInjector<AccountConnections> accountConnectionsMembersInjector;

    /**
     * The assert only fires when assertions are enabled. The real guard is build(), which refuses
     * to construct without the required modules.
     */
    private DaggerApplicationComponents(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wiring order matters: a provider or injector can only take providers that were assigned
     * earlier in this method, otherwise it would receive null. For example,
     * ContactsSynchronization needs the SUMApplication provider, and most injectors need the push
     * database or boot connections providers.
     */
    private void initialize(final Builder builder) {

        // The first four providers come from ApplicationModule and ConfigurationModule. Scoping
        // means, for example, that the AccountManager injected into SUMApplication is the one
        // instance the whole component uses.
        this.provideAccountManagerProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideAccountManagerFactory.create(
                                builder.applicationModule));

        this.provideContextConfigurationProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideContextConfigurationFactory.create(
                                builder.applicationModule));

        this.provideAccountReanimationProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideAccountReanimationFactory.create(
                                builder.applicationModule));

        this.provideLocalConfigurationProvider =
                ScopedProvider.create(
                        ConfigurationModule_ProvideLocalConfigurationFactory.create(
                                builder.configurationModule));

        // These four system-level singletons come from SystemServiceModule, which build() requires
        // to be non-null.
        this.provideAlarmManagerProvider =
                ScopedProvider.create(
                        SystemServiceModule_ProvideAlarmManagerFactory.create(
                                builder.systemServiceModule));

        this.provideNotificationManagerProvider =
                ScopedProvider.create(
                        SystemServiceModule_ProvideNotificationManagerFactory.create(
                                builder.systemServiceModule));

        this.provideConnectionRestCycleManagerProvider =
                ScopedProvider.create(
                        SystemServiceModule_ProvideConnectionRestCycleManagerFactory.create(
                                builder.systemServiceModule));

        this.provideApplicationCycleProvider =
                ScopedProvider.create(
                        SystemServiceModule_ProvideApplicationCycleFactory.create(
                                builder.systemServiceModule));

        this.provideSUMApplicationProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideSUMApplicationFactory.create(
                                builder.applicationModule));

        // Takes the already scoped SUMApplication provider as input, so this line has to follow
        // its creation. Both are singletons, so the synchronization object always sees the same
        // application instance.
        this.provideContactsSynchronizationProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideContactsSynchronizationFactory.create(
                                builder.applicationModule, provideSUMApplicationProvider));

        // The leading no-op injector means nothing is filled for members inherited from a
        // supertype. The seven providers after it supply the application's own injected members:
        // configuration, reanimation, local configuration, account manager, alarm manager,
        // rest-cycle manager and contacts synchronization.
        this.sUMApplicationMembersInjector =
                SUMApplication_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideContextConfigurationProvider,
                        provideAccountReanimationProvider,
                        provideLocalConfigurationProvider,
                        provideAccountManagerProvider,
                        provideAlarmManagerProvider,
                        provideConnectionRestCycleManagerProvider,
                        provideContactsSynchronizationProvider);

        // Created here rather than with the other module providers, but it is still before the
        // Notifier injector, which is the only consumer in this method.
        this.provideContextProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideContextFactory.create(builder.applicationModule));

        this.notifierMembersInjector = Notifier_MembersInjector.create(provideContextProvider);

        // Takes no providers, so inject(RequestsExecutor) leaves the instance unchanged beyond
        // what this injector does on its own.
        this.requestsExecutorMembersInjector = RequestsExecutor_MembersInjector.create();

        // ContextConfiguration is itself provided by ApplicationModule, but instances passed to
        // inject(ContextConfiguration) get the application and local configuration from these
        // scoped providers.
        this.contextConfigurationMembersInjector =
                ContextConfiguration_MembersInjector.create(
                        provideSUMApplicationProvider, provideLocalConfigurationProvider);

        this.notificationsControllerMembersInjector =
                NotificationsController_MembersInjector.create(provideNotificationManagerProvider);

        // One shared push database helper serves BootConnectionsHandler, SumPushAccount and
        // LoginActivity, so all three work against the same helper object.
        this.providePushDbProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvidePushDbFactory.create(builder.applicationModule));

        this.bootConnectionsHandlerMembersInjector =
                BootConnectionsHandler_MembersInjector.create(providePushDbProvider);

        this.sumPushAccountMembersInjector = SumPushAccount_MembersInjector.create(providePushDbProvider);

        // This scoped handler is shared by seven injectors below: AuthClient, AuthInvoker,
        // AutoLoginActivity, LoginAuthFragment, MultiAuthLoginFragment, SUMPushService and
        // AccountConnections.
        this.provideBootConnectionsHandlerProvider =
                ScopedProvider.create(
                        ApplicationModule_ProvideBootConnectionsHandlerFactory.create(
                                builder.applicationModule));

        this.authClientMembersInjector =
                AuthClient_MembersInjector.create(
                        MembersInjectors.noOp(), provideBootConnectionsHandlerProvider);

        this.loginActivityMembersInjector =
                LoginActivity_MembersInjector.create(
                        MembersInjectors.noOp(), providePushDbProvider);

        this.authInvokerMembersInjector =
                AuthInvoker_MembersInjector.create(
                        MembersInjectors.noOp(), provideBootConnectionsHandlerProvider);

        this.autoLoginActivityMembersInjector =
                AutoLoginActivity_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideBootConnectionsHandlerProvider);

        this.loginAuthFragmentMembersInjector =
                LoginAuthFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideBootConnectionsHandlerProvider);

        this.multiAuthLoginFragmentMembersInjector =
                MultiAuthLoginFragment_MembersInjector.create(
                        MembersInjectors.noOp(),
                        provideBootConnectionsHandlerProvider);

        this.sUMPushServiceMembersInjector =
                SUMPushService_MembersInjector.create(
                        MembersInjectors.noOp(), provideBootConnectionsHandlerProvider);

        this.accountConnectionsMembersInjector =
                AccountConnections_MembersInjector.create(provideBootConnectionsHandlerProvider);
    }

    /**
     * Each inject method only assigns members on an object that already exists. Calling it twice
     * assigns the same scoped instances again.
     */
    @Override
    public void inject(SUMApplication application) {
        sUMApplicationMembersInjector.injectMembers(application);
    }

    @Override
    public void inject(Notifier application) {
        notifierMembersInjector.injectMembers(application);
    }

    @Override
    public void inject(RequestsExecutor instance) {
        requestsExecutorMembersInjector.injectMembers(instance);
    }

    @Override
    public void inject(ContextConfiguration conf) {
        contextConfigurationMembersInjector.injectMembers(conf);
    }

    @Override
    public void inject(NotificationsController object) {
        notificationsControllerMembersInjector.injectMembers(object);
    }

    @Override
    public void inject(BootConnectionsHandler object) {
        bootConnectionsHandlerMembersInjector.injectMembers(object);
    }

    /**
     * AccountManager and AlarmManager get a no-op injector, so these two calls leave the object
     * untouched.
     */
    @Override
    public void inject(AccountManager accountManager) {
        MembersInjectors.<AccountManager>noOp().injectMembers(accountManager);
    }

    @Override
    public void inject(AlarmManager alarmManager) {
        MembersInjectors.<AlarmManager>noOp().injectMembers(alarmManager);
    }

    @Override
    public void inject(SumPushAccount account) {
        sumPushAccountMembersInjector.injectMembers(account);
    }

    @Override
    public void inject(AuthClient authClient) {
        authClientMembersInjector.injectMembers(authClient);
    }

    @Override
    public void inject(AuthInvoker authInvoker) {
        authInvokerMembersInjector.injectMembers(authInvoker);
    }

    @Override
    public void inject(AutoLoginActivity autoLoginActivity) {
        autoLoginActivityMembersInjector.injectMembers(autoLoginActivity);
    }

    @Override
    public void inject(LoginAuthFragment loginAuthFragment) {
        loginAuthFragmentMembersInjector.injectMembers(loginAuthFragment);
    }

    @Override
    public void inject(MultiAuthLoginFragment multiAuthLoginFragment) {
        multiAuthLoginFragmentMembersInjector.injectMembers(multiAuthLoginFragment);
    }

    @Override
    public void inject(SUMPushService sumPushService) {
        sUMPushServiceMembersInjector.injectMembers(sumPushService);
    }

    @Override
    public void inject(AccountConnections accountConnections) {
        accountConnectionsMembersInjector.injectMembers(accountConnections);
    }

    /**
     * Collects the modules for the component. Each setter returns this so calls can be chained
     * before build().
     */
    public static final class Builder {
        private ApplicationModule applicationModule;

        private ConfigurationModule configurationModule;

        private SystemServiceModule systemServiceModule;

        private Builder() {
        }

        /**
         * ApplicationModule is optional and defaults to a new instance. The other two modules have
         * no default, and a missing one stops construction with IllegalStateException.
         */
        public ApplicationComponents build() {
            if (applicationModule == null) {
                this.applicationModule = new ApplicationModule();
            }
            if (configurationModule == null) {
                throw new IllegalStateException("configurationModule must be set");
            }
            if (systemServiceModule == null) {
                throw new IllegalStateException("systemServiceModule must be set");
            }
            return new DaggerApplicationComponents(this);
        }

        /**
         * A null argument throws NullPointerException at once rather than being stored and failing
         * later inside build().
         */
        public Builder applicationModule(ApplicationModule applicationModule) {
            if (applicationModule == null) {
                throw new NullPointerException("applicationModule");
            }
            this.applicationModule = applicationModule;
            return this;
        }

        public Builder configurationModule(ConfigurationModule configurationModule) {
            if (configurationModule == null) {
                throw new NullPointerException("configurationModule");
            }
            this.configurationModule = configurationModule;
            return this;
        }

        public Builder systemServiceModule(SystemServiceModule systemServiceModule) {
            if (systemServiceModule == null) {
                throw new NullPointerException("systemServiceModule");
            }
            this.systemServiceModule = systemServiceModule;
            return this;
        }
    }
}
