/*
 * Dagger component for the application-wide graph. Each inject method fills the @Inject members of
 * the object passed in from this graph's bindings. Because the component is @Singleton, bindings
 * marked @Singleton, such as those in ApplicationModule, give one shared instance per component.
 * So every injected object sees the same AccountManager, configuration and helpers. Each target
 * type needs its own overload, because Dagger picks the method by the exact declared parameter
 * type.
 */
package im.sum.store;

import android.app.AlarmManager;

import im.sum.apihandler.RequestsExecutor;
import im.sum.callback.AuthInvoker;
import im.sum.configuration.ContextConfiguration;
import im.sum.connections.AccountConnections;
import im.sum.connections.AuthClient;
import im.sum.event.Notifier;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.service.SUMPushService;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.viewer.account.manager.MultiAuthLoginFragment;
import im.sum.viewer.login.AutoLoginActivity;
import im.sum.viewer.login.LoginAuthFragment;

import javax.inject.Singleton;

@Singleton
public interface ApplicationComponents {
    void inject(AlarmManager alarmManager);
    void inject(RequestsExecutor requestsExecutor);

    void inject(AuthInvoker authInvoker);

    void inject(ContextConfiguration contextConfiguration);

    void inject(AccountConnections accountConnections);

    void inject(AuthClient authClient);

    void inject(Notifier notifier);

    void inject(NotificationsController notificationsController);

    void inject(SUMPushService pushService);

    void inject(BootConnectionsHandler bootConnectionsHandler);

    void inject(AccountManager accountManager);

    void inject(SUMApplication sumApplication);

    void inject(SumPushAccount sumPushAccount);

    void inject(MultiAuthLoginFragment multiAuthLoginFragment);

    void inject(AutoLoginActivity autoLoginActivity);

    void inject(LoginAuthFragment loginAuthFragment);
}
