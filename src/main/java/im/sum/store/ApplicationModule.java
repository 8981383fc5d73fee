/*
 * Dagger module for application-wide singletons. Most of them wrap objects obtained elsewhere: the
 * SUMApplication.app() instance or AccountManager's own lazily created instance. The rest are
 * built here once per component.
 */
package im.sum.store;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import im.sum.configuration.ContextConfiguration;
import im.sum.configuration.LocalConfigStrategy;
import im.sum.notifications.service.pushboot.BootConnectionsHandler;
import im.sum.notifications.service.pushboot.db.PushDbHelper;
import im.sum.store.synchronization.ContactsSynchronization;

import javax.inject.Singleton;

@Module
public class ApplicationModule {



    @Singleton
    @Provides
    AccountManager provideAccountManager(){
        // This delegates to the static accessor, so the injected manager is the same object that
        // code calling getInstance directly uses.
        return AccountManager.getInstance();
    }



    @Singleton
    @Provides
    ContextConfiguration provideContextConfiguration() {
        return new ContextConfiguration(new LocalConfigStrategy());
    }

    @Singleton
    @Provides
    PushDbHelper providePushDb() {
        return new PushDbHelper(SUMApplication.app());
    }



    @Singleton
    @Provides
    synchronized BootConnectionsHandler provideBootConnectionsHandler() {
        return new BootConnectionsHandler();
    }


    @Provides
    @Singleton
    AccountReanimation provideAccountReanimation() {
        return new AccountReanimation();
    }


    @Singleton
    @Provides
    Context provideContext() {
        return SUMApplication.app();
    }



    @Singleton
    @Provides
    SUMApplication provideSUMApplication() {
        return SUMApplication.app();
    }

    @Singleton
    @Provides
    ContactsSynchronization provideContactsSynchronization(SUMApplication sumApplication) {
        ContactsSynchronization contactsSynchronization = new ContactsSynchronization(sumApplication);
        // The database is configured before the object is handed out, so every consumer receives a
        // ready instance.
        contactsSynchronization.configureDatabase();
        return contactsSynchronization;
    }
}
