/*
 * Holds process-wide state for the app and hands it out through the static app() accessor once
 * onCreate has stored the instance. onCreate sets the instance, reads network, version and device
 * ID, starts WebRTC, builds the Dagger components, injects this object and several singletons,
 * then starts the push service and requests a push registration. It also keeps a round-robin
 * cursor over server nodes and a tag-keyed map of deferred tasks that makeFuture runs once they
 * are activated. exitApplication tears down every account and returns to the login screen. Only
 * getNode and nextNode are synchronized; the other fields are read and written by any thread that
 * calls them.
 */
package im.sum.store;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.stetho.Stetho;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.apihandler.RequestsExecutor;
import im.sum.billing.data_types.GraphicReferenceStorage;
import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.chat.SUMService;
import im.sum.chat.Utils;
import im.sum.configuration.ContextConfiguration;
import im.sum.configuration.LocalConfiguration;
import im.sum.configuration.ServerSetting;
import im.sum.connections.control.messages.MessageQueueResend;
import im.sum.crypto.JKey;
import im.sum.data_types.ContactsItem;
import im.sum.debuger.DebugArg;
import im.sum.debuger.Debugger;
import im.sum.event.Notifier;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.notifications.futuretask.FutureTask;
import im.sum.notifications.service.SUMPushService;
import im.sum.static_data.StaticData;
import im.sum.store.synchronization.ContactsSynchronization;
import im.sum.utils.Log;
import im.sum.utils.WriteLogToFileTask;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * The foreground and background callbacks from ApplicationCycle only log.
 */
public class SUMApplication extends Application implements ApplicationCycle.Listener {
    public static final String TAG = SUMApplication.class.getSimpleName();

    /**
     * Server public key, given as X and Y coordinates in hex; the setting im.sum.server may
     * replace it. It is built once when the class loads.
     */
    public static final JKey SERVER_PUB_KEY = new JKey.Builder()
            .setX(ServerSetting.key(1, "360a5a0c85a3aa86812fa7b86b1564b059d025b7729075f6852bf2ae88367d9b"))
            .setY(ServerSetting.key(2, "d69a31b3e704a35e747704cdc5c3b20858adc6c709a86d8090519fcd778bb59a"))
            .build();

    /**
     * Stays null until addOptions is called; getOptions turns null into an absent Optional.
     */
    private Optional<?> options;
    private boolean isPushClicked; // False by default;
    private boolean isBusy;
    /**
     * Volatile so that a thread calling app() sees the instance stored by onCreate on the main
     * thread.
     */
    private static volatile SUMApplication instance;
    private MessageExecutor messageExecutor;
    private Class<?> currentActivity;
    /**
     * A plain HashMap keyed by each task's tag, so adding a second task with the same tag replaces
     * the first.
     */
    private Map<String, FutureTask> futureTasks = new HashMap<>();
    private Map<String, String> nodeKeys;
    private List<String> nodeList;
    private List<ContactsItem> phrasebookItems = new ArrayList<>();
    private GCMClientManager pushClientManager;
    private String node;
    private String serverAddress;
    private String deviceID;
    private String pushID;
    private String SENDER_ID;
    private String version;
    /**
     * Starts as true until setInterrupt changes it.
     */
    private boolean interrupt = true;
    private boolean isDisconnectedByTimer = false;
    /**
     * Cursor into nodeList. getNode and nextNode fail their null check until setNodesList or
     * resetNodeIterator has set it.
     */
    private Iterator<String> nodeIterator;
    private boolean isWEBRTcInitialized;
    private boolean isLogged = false;
    private boolean isAutoLoginEnabled;
    private boolean hasCallPayload;
    private GraphicReferenceStorage graphicReferenceStorage;

    private ApplicationComponents components;
    @Inject
    ContextConfiguration conf;
    @Inject
    AccountReanimation reanimation;
    @Inject
    LocalConfiguration localConfiguration;
    @Inject
    AccountManager accountManager;
    @Inject
    AlarmManager alarmManager;
    @Inject
    ConnectionRestCycleManager connectionRestCycleManager;
    @Inject
    ContactsSynchronization contactsSynchronization;

    public static boolean isAutoLoginEnabled() {
        return app().localConfiguration.isAutoLoginEnabled();
    }

    /**
     * Throws NullPointerException with the message "SUMApplication not init!" when called before
     * onCreate has stored the instance.
     */
    public static SUMApplication app() {
        return Preconditions.checkNotNull(instance, "SUMApplication not init!");
    }

    public static boolean isVibrationEnable() {
        return app().localConfiguration.isVibration();
    }

    public static void setVibration(boolean isVibrationEnabled) {
        app().localConfiguration.setVibration(isVibrationEnabled).save();
    }

    /**
     * Recurses through every descendant, so a layout holding a nested layout with a button sets
     * all three views to the same state.
     */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Writes only the in-memory field; the static isAutoLoginEnabled() reads localConfiguration
     * instead, so the two can differ.
     */
    public static void setIsAutoLoginEnabled(boolean isAutoLoginEnabled) {
        app().isAutoLoginEnabled = isAutoLoginEnabled;
    }

    public Class<?> getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Also passes the new activity class to NotificationsController so it can update the
     * notification.
     */
    public void setCurrentActivity(Class<?> currentActivity) {
        Log.d(TAG, "current activity: " + currentActivity);
        this.currentActivity = currentActivity;
        NotificationsController.getInstance().updateNotification(currentActivity);
    }

    public boolean isLogged() {
        return isLogged;
    }

    public LocalConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public MessageExecutor getMessageExecutor() {
        return messageExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Stored first because later steps reach the app through app(), including
        // DaggerComponentInitializer.init.
        instance = this;
        Stetho.initializeWithDefaults(this);
        ApplicationCycle.init(this);
        nodeKeys = new ConcurrentHashMap<>();
        SENDER_ID = getString(R.string.sender_id);
        // Runs before injection, so accountManager is still null here and setInternetAvailable
        // only logs.
        initNetworkSate();
        initVersion();
        initDeviceID();
        initializeWebRTC();
        messageExecutor = new MessageExecutor();
        graphicReferenceStorage = new GraphicReferenceStorage();
        // The @Inject fields stay null until the next line injects this object.
        components = DaggerComponentInitializer.init(this);
        components.inject(this);
        components.inject(Notifier.getInstance());
        components.inject(RequestsExecutor.getInstance());
        components.inject(conf);
        components.inject(accountManager);
        components.inject(alarmManager);
        components.inject(NotificationsController.getInstance());

        // Stops startup with NullPointerException if injection left contactsSynchronization unset.
        Log.d(TAG, "connectionRestCycleManager " + Preconditions.checkNotNull(contactsSynchronization));

        startService(new Intent(this, SUMPushService.class));
        // The push ID arrives later through a callback; until then getPushID returns its default.
        receivePushId();
    }

    public WriteLogToFileTask getLogTask() {
        return new WriteLogToFileTask();
    }

    private void initNetworkSate() {
        setInternetAvailable(InternetUtils.isInternetAvailable(this));
    }

    /**
     * If the package lookup fails, version holds the exception message instead of a version name.
     */
    private void initVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = e.getMessage();
        }
    }

    public void initDeviceID() {
        deviceID = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The flag makes repeated calls do nothing after one success. An UnsatisfiedLinkError leaves
     * it false, so a later call tries again.
     */
    public void initializeWebRTC() {
        try {
            if (!isWEBRTcInitialized) {

                WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
                WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
                WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
                PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);

                isWEBRTcInitialized = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Couldn't initializeAndroidGlobals: " + e);
            isWEBRTcInitialized = false;
        }
    }

    /**
     * Only true has an effect: it resumes the internet connection of each account. False is only
     * logged. Any exception is caught and logged with its full stack trace.
     */
    public void setInternetAvailable(boolean internetAvailable) {
        Log.d(TAG, "InternetAvailable " + internetAvailable);
        if (internetAvailable) {
            try {
                if (accountManager != null) {
                    List<Account> accountList = accountManager.getAllAccounts();
                    if (accountList != null) {
                        for (Account account : accountManager.getAllAccounts()) {
                            account.getConnections().resumeInternet();
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "InternetAvailable " + Utils.fullStackTrace(e));
            }
        }
    }

    public GraphicReferenceStorage getGraphicReferenceStorage() {
        return graphicReferenceStorage;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory");
        Debugger.d(DebugArg.newBuilder().additional("onLowMemory").sources(this).build());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory " + level);
    }

    /**
     * Copies the auto-login flag into the in-memory field. getServerAddress throws here if no
     * server address has been set yet.
     */
    public void onFinishConfig(LocalConfiguration _conf) {
        Log.d(TAG, "onFinishConfig: " + _conf.toJson() + " " + getServerAddress());
        setIsAutoLoginEnabled(_conf.isAutoLoginEnabled());
    }

    public void onApplicationDestroy() {
        Log.d(TAG, "onApplicationDestroy");
    }

    public void onServiceDestroy() {
        Log.d(TAG, "onServiceDestroy");
    }

    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved " + rootIntent);
        // Shuts down the message resend holder when the task is removed.
        MessageQueueResend.ServiceHolder.shutdown();
    }

    /**
     * Throws NullPointerException until setServerAddress has been called with a non-null value.
     */
    public String getServerAddress() {
        return Preconditions.checkNotNull(serverAddress);
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPushID() {

        String defaultPushID = "0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000-0000_0000_0000";
        // Returns the fixed default until the push registration callback has called setPushID.
        return pushID == null ? defaultPushID : pushID;
    }

    public void setPushID(String uid) {
        Log.d(TAG, "push ID :" + uid);
        pushID = uid;
    }

    public String getSenderID() {
        return SENDER_ID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String uid) {
        deviceID = uid;
    }

    public List<String> getNodesList() {
        return nodeList;
    }

    /**
     * Replaces the list and starts iteration again at its first element. A null list throws on
     * nodes.iterator().
     */
    public void setNodesList(List<String> nodes) {
        this.nodeList = nodes;
        setNodeIterator(nodes.iterator());
    }

    public boolean isNodeListNotEmpty() {
        return nodeList != null && nodeList.size() != 0;
    }

    /**
     * Returns the cached node, and calls nextNode only when none is cached yet. After that the
     * node changes only through changeNode.
     */
    public synchronized String getNode() {
        Preconditions.checkNotNull(nodeIterator);
        node = node == null ? nextNode() : node;
        return node;
    }

    /**
     * Round robin over nodeList: with [a, b, c], successive calls give a, b, c, then wrap to a by
     * restarting a list iterator at index 0. An empty list makes next() throw
     * NoSuchElementException.
     */
    private synchronized String nextNode() {
        Preconditions.checkNotNull(nodeIterator);
        String node;
        if (getNodeIterator() == null) {
            setNodeIterator(nodeList.listIterator(0));
            node = getNodeIterator().next();
        } else if (getNodeIterator().hasNext()) {
            node = getNodeIterator().next();
        } else {
            setNodeIterator(nodeList.listIterator(0));
            node = getNodeIterator().next();
        }
        return node;
    }

    public Iterator<String> getNodeIterator() {
        return nodeIterator;
    }

    public void setNodeIterator(Iterator<String> nodeIterator) {
        this.nodeIterator = nodeIterator;
    }

    /**
     * Advances the cursor and caches the result, so later getNode calls return the new node.
     */
    public String changeNode() {
        return node = nextNode();
    }

    //Future
    public void addFuture(FutureTask future) {
        // Keyed by getTag(), so a task with a tag already in the map replaces the older task.
        futureTasks.put(future.getTag(), future);
    }

    /**
     * When the task under CallFutureTask.TAG exists and is activated, every pending task is
     * dropped and only that one runs. Otherwise each activated task runs and is removed, and
     * inactive tasks stay for a later call. An exception is logged and stops the rest of the pass.
     */
    public void makeFuture() {
        try {
            Log.d("FutureTask", "makeFuture");
            Optional<FutureTask> priorityTask = Optional.fromNullable(futureTasks.get(CallFutureTask.TAG));

            if (priorityTask.isPresent() && priorityTask.get().isActivated()) {
                // The map is cleared before the priority task runs, so that task is removed as
                // well.
                futureTasks.clear();
                Log.d("FutureTask", "priority task [" + priorityTask.get() + "]");
                priorityTask.get().future();
            } else {
                Iterator<Map.Entry<String, FutureTask>> iterator = futureTasks.entrySet().iterator();
                while (iterator.hasNext()) {
                    FutureTask future = iterator.next().getValue();
                    if (future.isActivated()) {
                        Log.d("FutureTask", "makeFuture " + future.getTag() + " [" + future + "]");
                        future.future();
                        // Removing through the iterator lets the loop drop entries while it walks
                        // the map.
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("FutureTask", "exception: " + e);
        }
    }

    /**
     * Runs the task only if it is activated, then removes it. Any exception, including one from a
     * tag with no task, is ignored.
     */
    public void makeFuture(String tag) {
        try {
            FutureTask future = futureTasks.get(tag);
            if (future.isActivated()) {
                future.future();
                futureTasks.remove(tag);
            }
        } catch (Exception ignore) {
        }
    }

    public void removeFuture(String tag) {
        futureTasks.remove(tag);
    }

    /**
     * Only marks the task as activated; it runs on a later makeFuture call. An unknown tag does
     * nothing.
     */
    public void activateFuture(String tag) {
        FutureTask futureTask = futureTasks.get(tag);
        Log.d("FutureTask", "futureTask: " + futureTask);
        if (null != futureTask) {
            Log.d("FutureTask", "futureTask: " + futureTask.isActivated());
            futureTask.setActivated(true);
        }
    }

    public boolean isPushClicked() {
        return isPushClicked;
    }

    public void setPushClicked(boolean isPushClicked) {
        this.isPushClicked = isPushClicked;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    public String getVersion() {
        return version;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Builds a Handler on the main looper on each call, so the runnable always runs on the main
     * thread.
     */
    public void post(Runnable r) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(r);
    }

    @Override
    public void onBecameForeground() {
        Log.d(TAG, "onBecameForeground");
    }

    @Override
    public void onBecameBackground() {
        Log.d(TAG, "onBecameBackground");
    }

    public boolean isDisconnectedByTimer() {
        return isDisconnectedByTimer;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public void setIsDisconnectedByTimer(boolean isDisconnectedByTimer) {
        Log.d(TAG, "setIsDisconnectedByTimer " + isDisconnectedByTimer);
        this.isDisconnectedByTimer = isDisconnectedByTimer;
    }

    public ApplicationComponents di() {
        return components;
    }

    /**
     * Acts only after a timer disconnect. It resumes each account's connections, clears the flag,
     * and restarts the request subscription executors.
     */
    public void resume() {
        if (app().isDisconnectedByTimer()) {

            for (Account account : app().getAccountManager().getAllAccounts()) {
                account.getConnections().resume();
            }
            app().setIsDisconnectedByTimer(false);
            //Check and resume requests subscription executors
            RequestsExecutor.getInstance().initializeRequestController();
        }
    }

    public Account getCurrentAccount() {
        return accountManager.getCurrentAccount();
    }

    /**
     * Logs out completely: clears login and auto-login state, removes all accounts, broadcasts an
     * offline status, resets the node cursor, drops the service's foreground state, creates a
     * fresh account 1 and opens LoginActivity.
     */
    public void exitApplication() {
        setIsLogged(false);
        StaticData.isAutoLoginExit = true;
        StaticData.isShowAutologin = true;
        MainActivity.rowContactsItems.clear();

        getAccountManager().setCurrentAccount(1);
        if (getAccountManager().getCurrentAccountsListSize() >= 1) {
            // Walks from the highest index down to 1. With three accounts it checks 3, 2, 1 and
            // removes each one that exists.
            for (int i = getAccountManager().getCurrentAccountsListSize(); i >= 1; i--) {
                Log.d("removeAcc", "before: " + i);
                if (getAccountManager().getAccount(i) != null) {
                    Log.d("removeAcc", "after: " + i);
                    getAccountManager().removeAccount(i);
                }
            }
        }

        Intent intent2 = new Intent("im.sum.chat.setConnectionStatus");
        intent2.putExtra("status", "offline");
        intent2.putExtra("fromAccountNum", 0);
        sendBroadcast(intent2);

        StaticData.isAuthed = false;

        resetNodeIterator();

        if (SUMService.getSumService() != null) {
            SUMService.getSumService().removeForeground();
        }

        // Leaves a fresh, empty account 1 for the next login.
        getAccountManager().createNewAccount(1);
        Intent intent3 = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent3.putExtra("SOURCES", ContactsFragment.class.getSimpleName());
        startActivity(intent3);
        // Finishes the activity that was showing, so the login screen is the only one left.
        if (ApplicationCycle.get().getCurrentActivity() != null) {
            ApplicationCycle.get().getCurrentActivity().finish();
        }

        LoginActivity.isOnResumeAlreadyRuns = false;

        if (getOptions().isPresent()) {
            addOptions(Optional.absent());
        }
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    /**
     * Does nothing when no list is set. It does not clear the cached node, so getNode keeps
     * returning the node it had before.
     */
    public void resetNodeIterator() {
        if (nodeList != null) {
            setNodeIterator(nodeList.listIterator(0));
        }
    }

    public Optional getOptions() {
        return options != null ? options : Optional.absent();
    }

    public <T> void addOptions(Optional<T> build) {
        options = build;
    }

    public boolean hasCallPayload() {
        return hasCallPayload;
    }

    public void setCallPayload(boolean hasCallPayload) {
        this.hasCallPayload = hasCallPayload;
    }

    /**
     * Creates a new GCMClientManager on each call. Success stores the registration ID as the push
     * ID; failure is logged and also written to the log file.
     */
    public void receivePushId() {

        pushClientManager = new GCMClientManager(this, SENDER_ID);

        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                Log.d(TAG, "onSuccess registrationID " + registrationId + " isNewRegistration " + isNewRegistration);
                Log.d("GCM_REGISTRATION", "push id is set to account " + registrationId);
                SUMApplication.this.setPushID(registrationId);
            }

            @Override
            public void onFailure(String ex) {
                Log.d(TAG, "onFailure registrable id: " + ex);
                Utils.writeLog(getClass().getName() + " onFailure registrable id: " + ex);

            }
        });
    }

    /**
     * getMessageUpdateExecutor creates a single-thread executor on first use and returns the same
     * one afterwards, so tasks run one at a time in the order they were submitted.
     */
    public class MessageExecutor {
        private Executor customSequentialExecutor;
        public AtomicInteger executorQueue = new AtomicInteger();

        public Executor getMessageUpdateExecutor() {
            if (customSequentialExecutor == null) {
                customSequentialExecutor = Executors.newSingleThreadExecutor();
            }
            return customSequentialExecutor;
        }
    }

    /**
     * Builds the component from the application, configuration and system-service modules. The
     * system-service module gets its app through app(), so onCreate must store the instance before
     * calling this.
     */
    public static final class DaggerComponentInitializer {
        public static ApplicationComponents init(SUMApplication app) {
            return DaggerApplicationComponents.builder()
                    .applicationModule(new ApplicationModule())
                    .configurationModule(new ConfigurationModule(app))
                    .systemServiceModule(new SystemServiceModule(SUMApplication.app()))
                    .build();
        }
    }

}
