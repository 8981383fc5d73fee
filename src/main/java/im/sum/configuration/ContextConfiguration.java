/*
 * Sets up application-wide behaviour when the injector calls configure, using a ConfigStrategy
 * given at construction. configure keeps the context and local configuration, then runs four steps
 * in order. It installs a crash handler and registers the application events with the
 * EventController singleton, then their listeners. Last, it applies the Resources strategy and
 * then the supplied strategy to the saved configuration.
 */
package im.sum.configuration;

import android.content.Context;

import im.sum.chat.Utils;
import im.sum.debuger.DebugEvent;
import im.sum.debuger.DebugType;
import im.sum.debuger.DebuggerConfiguration;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.application.Event;
import im.sum.event.application.OnAutoLoginActivityResume;
import im.sum.event.application.OnChangeStatus;
import im.sum.event.application.OnChatCreate;
import im.sum.event.application.OnContactList;
import im.sum.event.application.OnEntering;
import im.sum.event.application.OnError;
import im.sum.event.application.OnLoginActivity;
import im.sum.event.application.OnUpdateContacts;
import im.sum.event.listners.impl.AppearVisualContextListener;
import im.sum.event.listners.impl.ChangeStatusListner;
import im.sum.event.listners.impl.ChatCreateListner;
import im.sum.event.listners.impl.CheckVersionListener;
import im.sum.event.listners.impl.ErrorListner;
import im.sum.event.listners.impl.VerifySignatureListner;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ContextConfiguration {
    /**
     * LocalConfiguration also uses this value as its SharedPreferences file name, so renaming the
     * class changes where configuration is stored.
     */
    public static final String TAG = ContextConfiguration.class.getSimpleName();
    /**
     * Event objects keyed by type, handed to EventController as one map.
     */
    private Map<EventType, Event> appEvents = new HashMap<>();

    private Context context;
    private ConfigStrategy configStrategy;
    private LocalConfiguration localConfig;

    public ContextConfiguration(final ConfigStrategy strategy) {
        configStrategy = strategy;
    }

    /**
     * Called by ContextConfiguration_MembersInjector with the application and the
     * LocalConfiguration from its providers.
     */
    @Inject
    public void configure(SUMApplication applicationContext, LocalConfiguration localConfig) {
        Log.d("SUMApplication", "ContextConfiguration injected " + applicationContext + " " + localConfig);
        context = applicationContext;
        this.localConfig = localConfig;

        // The crash handler goes in first, so uncaught exceptions thrown by the later steps are
        // logged and written out.
        initCrashHandler(applicationContext);
        registrableApplicationEvents(applicationContext);
        registrableEventListeners(applicationContext);
        localConfiguration(applicationContext, localConfig);
    }

    private void initCrashHandler(SUMApplication context) {
        // Replaces the default handler without calling the previous one: it logs the throwable,
        // writes it through Utils.writeLog and then kills the app's own process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                Log.e(TAG, "CRASH", throwable);
                Utils.writeLog("ApplicationCrash", throwable);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private void localConfiguration(SUMApplication applicationContext, LocalConfiguration localConfig) {
        // The Resources strategy runs before the supplied strategy, with the same application and
        // configuration.
        Resources.RESOURCES.applyStrategy(applicationContext, localConfig);
        configStrategy.applyStrategy(applicationContext, localConfig);
    }

    private void registrableApplicationEvents(SUMApplication applicationContext) {
        appEvents.put(EventType.RECEIVE_CONTACTLIST, new OnContactList());
        appEvents.put(EventType.ENTERING, new OnEntering());
        appEvents.put(EventType.UPDATE_CONTACTS, new OnUpdateContacts());
        appEvents.put(EventType.AUTH_ALT_LOGIN, new OnLoginActivity());
        appEvents.put(EventType.CHAT_CREATE, new OnChatCreate());
        appEvents.put(EventType.CHANGE_STATUS, new OnChangeStatus());
        appEvents.put(EventType.AUTOLOGIN_RESUME, new OnAutoLoginActivityResume());
        appEvents.put(EventType.ERROR, new OnError());
        EventController.getInstance().registrateEvents(appEvents);
    }

    private void registrableEventListeners(SUMApplication applicationContext) {
        // ENTERING and CHAT_CREATE each get two listeners here; CHANGE_STATUS and ERROR get one
        // each.
        EventController.getInstance().registrateListner(EventType.ENTERING, new CheckVersionListener());
        EventController.getInstance().registrateListner(EventType.ENTERING, new AppearVisualContextListener());
        EventController.getInstance().registrateListner(EventType.CHAT_CREATE, new ChatCreateListner());
        EventController.getInstance().registrateListner(EventType.CHAT_CREATE, new VerifySignatureListner());
        EventController.getInstance().registrateListner(EventType.CHANGE_STATUS, new ChangeStatusListner());
        EventController.getInstance().registrateListner(EventType.ERROR, new ErrorListner());
        // A second ErrorListner instance is registered through register, apart from the one bound
        // to EventType.ERROR.
        EventController.getInstance().register(new ErrorListner());
        // Adds a debug event handler configured with the WBRTC tag.
        EventController.getInstance().register(new DebugEvent(DebuggerConfiguration.newConfiguration().addTag(DebugType.WBRTC)));
    }
}
