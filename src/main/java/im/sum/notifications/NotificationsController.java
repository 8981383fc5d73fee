/*
 * Posts the app's status-bar notices through one eagerly created NotificationsController: incoming
 * chat messages, contact auth requests, missed calls, an update-required notice and an ongoing
 * running notice. Each show method builds a PendingIntent for the tap target, builds a
 * Notification with Notification.Builder and posts it under a fixed ID, so a new notice of the
 * same kind replaces the old one. The IDs are 1 for messages and auth requests, 3 for missed
 * calls, 77777 for the update notice and 99999 for the running notice. The injected
 * NotificationManager must be set by NotificationsController_MembersInjector before any instance
 * method posts; only the static refreshNotificator fetches its own manager. The running notice is
 * kept in a field so updateNotification can later swap its tap target.
 */
package im.sum.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.TabsAdapter;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.notifications.receivers.NotificationActionReceiver;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.activity.InstallNewVersionDialog;
import im.sum.viewer.messages.ChatMessagesActivity;

import javax.inject.Inject;

public class NotificationsController {
    /**
     * These strings are resolved once, when the singleton is created during class initialisation,
     * so SUMApplication.app() must already return a live application the first time this class is
     * touched.
     */
    private final String messageFrom = SUMApplication.app().getString(R.string.messageFrom);
    private final String authRequest = SUMApplication.app().getResources().getString(R.string.auth_request);
    private final String authRequestFrom = SUMApplication.app().getResources().getString(R.string.auth_request_from);
    /**
     * Holds the last running notice posted under ID 99999 by showNotifyAppRunning or
     * updateActivityAppRunning. It stays null until one of them has run, and until then
     * updateNotification does nothing.
     */
    private Notification notificationSafeUM;
    /**
     * Static fields initialise in textual order, so TAG is still null while this constructor runs;
     * the constructor uses neither.
     */
    private final static NotificationsController instance = new NotificationsController();

    private final static String TAG = NotificationsController.class.getSimpleName();


    /**
     * Set only by NotificationsController_MembersInjector.injectMembers. Every instance show
     * method calls notify on it, so the singleton must be injected before the first notice is
     * posted.
     */
    @Inject
    NotificationManager notificationManager;

    private NotificationsController() {
    }

    public static NotificationsController getInstance() {
        return instance;
    }

    /**
     * Returns the class of the foreground activity as recorded by the application, falling back to
     * MainActivity when none is recorded. showNotifyAppRunning uses it as the running notice's tap
     * target.
     */
    public static Class<?> getActivity() {
        Class<?> activity = SUMApplication.app().getCurrentActivity();
        if (activity == null) {
            activity = MainActivity.class;
        }
        Log.d(TAG, "Notification Activity: " + activity.getSimpleName());
        return activity;
    }

    /**
     * Replaces only the contentIntent of the cached running notice with one from
     * createPendingIntent; nothing happens if no running notice has been posted yet.
     */
    public void updateNotification(Class<?> activity) {
        Log.d(TAG, "try updateNotification: " + activity);
        if (notificationSafeUM != null) {
            Log.d(TAG, "updated: " + activity);
            notificationSafeUM.contentIntent = createPendingIntent(activity);
        }
    }

    public void showNotification(final MessageData data, final Account account) {
        Log.d(TAG, data.toString());
        String senderNick = data.getSender();
        String senderName = account.getContact(senderNick).getTitleName();
        final String receiverNick = account.getLogin();

        // Works out the notice text. An encrypted message shows "encrypted message", a "file" type
        // overrides that with "file", and the literal string "null" becomes MessageData.DELETED.
        // For example, an unencrypted text "hi" stays "hi", while an encrypted file shows "file".
        String message = data.isEncrypted() ? "encrypted message" : data.getMessage();
        if ("file".equals(data.getType())) message = "file";
        if (message != null && message.equals("null")) {
            message = MessageData.DELETED;
        }
        // Summary of this push, handed to the application through addOptions before the notice is
        // built. Group data is typed GROUPMESSAGE and everything else MESSAGE.
        final Payload build = new Payload.Builder()
                .setEncrypted(data.isEncrypted())
                .setSender(senderNick)
                .setReciever(receiverNick)
                .setRoomid(data.getRoomID())
                .setType(data.isGroupData() ? PushType.GROUPMESSAGE : PushType.MESSAGE)
                .build();

        SUMApplication.app().addOptions(Optional.of(build));
        Log.d(TAG, build.toString());

        // The tap target is chosen from the receiving account's number, which is looked up by the
        // receiver login.
        Class activity = chooseActivityToShow(SUMApplication.app().getAccountManager().getAccountNumber(receiverNick));
        Intent intent = new Intent(SUMApplication.app(), activity);
        // Chat extras are added only when the chosen class is ChatMessagesActivity or one of its
        // supertypes. "name" carries the room ID for group data and the sender nick otherwise,
        // which selects the conversation to open.
        if (activity.isAssignableFrom(ChatMessagesActivity.class)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("name", data.isGroupData() ? data.getRoomID() : senderNick);
            intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(receiverNick));
            intent.putExtra("isCryptoModeEnabled", data.isEncrypted());
            intent.putExtra("hasGroup", data.isGroupData());
        }

        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so a tap always carries
        // the extras of the latest message. Reusing notice ID 1 replaces whichever message or auth
        // notice is on screen.
        PendingIntent pIntent = PendingIntent.getActivity(SUMApplication.app(), 10001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // build notification
        Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                .setContentTitle(senderName)
                .setContentText(message)
                .setTicker(messageFrom + senderName)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.rgb(255, 115, 0), 1000, 2000)
                .setSmallIcon(R.drawable.ic_notification_safe_um);
        notificationManager.notify(1, builder.getNotification());
    }

    /**
     * Auth request notice. A tap opens MainActivity on the contacts tab for the given account.
     */
    public void showAuthNotification(String senderUsername, Account account) {
        Intent intent = new Intent(SUMApplication.app(), MainActivity.class);
        intent.putExtra("SET_TAB", TabsAdapter.TABS.CONTACTS.getPosition());
        intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(account));

        // Request code 10002 keeps this PendingIntent apart from the message one, so cancelling
        // the current one here leaves the message tap untouched. Posting under ID 1 still replaces
        // a visible message notice.
        PendingIntent pIntent = PendingIntent.getActivity(SUMApplication.app(), 10002, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                .setContentTitle(senderUsername)
                .setContentText(authRequest)
                .setTicker(authRequestFrom + senderUsername)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setLights(Color.rgb(255, 115, 0), 1000, 2000)
                .setSmallIcon(R.drawable.ic_notification_safe_um);
        notificationManager.notify(1, builder.getNotification());
    }

    public void showNeedToUpdateNotification() {
        // A tap reopens InstallNewVersionDialog with the "notificator" extra. Request code and
        // notice ID 77777 are used by no other notice here, and FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent whose extras are refreshed on each call.
        final Intent intent = new Intent(SUMApplication.app(), InstallNewVersionDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificator", true);
        PendingIntent pIntent = PendingIntent.getActivity(SUMApplication.app(), 77777, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                .setContentTitle("SafeUM")
                .setContentText(SUMApplication.app().getString(R.string.app_need_to_be_updated))
                .setTicker("SafeUM")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setSmallIcon(android.R.drawable.ic_dialog_alert);
        Notification n = builder.getNotification();
        // With no auto-cancel and with FLAG_ONGOING_EVENT set, the notice stays after a tap and is
        // not removed by the user's clear-all.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(77777, n);
    }

    public void showNotifyAppRunning(String status) {
        // Runs only when StaticData.showNotify is set and the application exists; otherwise
        // nothing is posted and notificationSafeUM keeps its old value.
        if (StaticData.showNotify && SUMApplication.app() != null) {
            Class<?> current = getActivity();
            PendingIntent pIntent = createPendingIntent(current);

            Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                    .setContentTitle("SafeUM")
                    .setContentText(status)
                    .setTicker("SafeUM")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_notification_small);
            // Cached before posting so updateNotification can later swap its tap target. Posting
            // under ID 99999 replaces the previous running notice, including one posted by
            // refreshNotificator.
            notificationSafeUM = builder.getNotification();
            notificationSafeUM.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(99999, notificationSafeUM);
        }
    }

    /**
     * Posts the same notice as showNotifyAppRunning, but the caller picks the tap activity and the
     * text is the current account's connection status.
     */
    public void updateActivityAppRunning(Class<?> activity) {
        if (StaticData.showNotify && SUMApplication.app() != null) {
            PendingIntent pIntent = createPendingIntent(activity);
            Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                    .setContentTitle("SafeUM")
                    .setContentText(getCurrentAccount().getConnectionStatus())
                    .setTicker("SafeUM")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_notification_small);
            notificationSafeUM = builder.getNotification();
            notificationSafeUM.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(99999, notificationSafeUM);
        }
    }

    /**
     * Builds the running notice's tap target: a MAIN/LAUNCHER intent for the given activity. Its
     * flags bring an existing task forward instead of stacking a new copy, and its "notificator"
     * extra is set to true.
     */
    private PendingIntent createPendingIntent(Class<?> activity) {
        // def mode, launch prev activity
        Intent intent = new Intent(SUMApplication.app(), activity);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificator", true);
        // FLAG_UPDATE_CURRENT keeps the PendingIntent usable on every tap. This also uses 10001, but
        // the MAIN action and launcher category keep it from matching the message intent.
        return PendingIntent.getActivity(SUMApplication.app(), 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Code is selecting activity based on account\login\app state
     * which to be shown by push-notification click.
     */
    private Class chooseActivityToShow(int accountNum) {
        Class activity;
        Account pushAccount = SUMApplication.app().getAccountManager().getAccount(accountNum);
        //in case push is for the current and only account
        //just show chatMessagesActivity
        if (getCurrentAccount() == pushAccount && SUMApplication.app().getAccountManager().getAllAccounts().size() == 1) {
            activity = ChatMessagesActivity.class;
            Log.d(TAG, "1");
        } else if (getCurrentAccount() == pushAccount && SUMApplication.app().getAccountManager().getAllAccounts().size() > 1
                && getCurrentAccount().isAppPinCodeStatus()) { //in case push from same account which has current pin-code
            activity = ChatMessagesActivity.class;
            Log.d(TAG, "2");
        } else if (SUMApplication.app().getAccountManager().getAllAccounts().size() > 1) { //in case our app has more than 1 account show main activity if needed
            for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
                // The pushAccount status is the same on every pass, so this returns on the first account
                // with a PIN set.
                if (account.isAppPinCodeStatus() && !pushAccount.isAppPinCodeStatus()) {
                    activity = MainActivity.class;
                    Log.d(TAG, "3");
                    return activity;
                }
            }
            activity = ChatMessagesActivity.class;
            Log.d(TAG, "5");
        } else {
            Log.d(TAG, "4");
            activity = ChatMessagesActivity.class;
        }
        return activity;
    }

    /**
     * A tap sends a broadcast to NotificationActionReceiver asking for the calls tab. ID 3 replaces any
     * earlier missed-call notice.
     */
    public void showMissedCall(final MessageData signal, Account account) {
        Log.d(TAG, "missed call notification: " + signal);

        // Both missed-call overloads target a broadcast to NotificationActionReceiver. A broadcast
        // PendingIntent never matches the activity ones that share code 10001, and
        // FLAG_UPDATE_CURRENT refreshes its extras for the latest caller.
        Intent intent = NotificationActionReceiver.getIntent(signal.getSender(), signal.getReceiver());
        intent.putExtra("SET_TAB", TabsAdapter.TABS.CALLS.getPosition());
        PendingIntent pIntent = PendingIntent.getBroadcast(SUMApplication.app(), 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Notification.Builder builder = new Notification.Builder(SUMApplication.app())
                    .setContentTitle(SUMApplication.app().getString(R.string.missed_call_notification_title))
                    .setContentText(SUMApplication.app().getString(R.string.missed_call_notification_summary) + " " + signal.getSender() + " " + SUMApplication.app().getString(R.string.missed_call_notification_summary_on) + " " + account.getRealNick())
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_call);
            notificationManager.notify(3, builder.getNotification());
        } else {
            Notification.Builder builder = new Notification.Builder(SUMApplication.app());
            builder.setAutoCancel(true);
            builder.setTicker(SUMApplication.app().getString(R.string.missed_call_notification_title));
            builder.setContentTitle(SUMApplication.app().getString(R.string.missed_call_notification_title));
            builder.setContentText(SUMApplication.app().getString(R.string.missed_call_notification_summary) + " " + signal.getSender() + " " + SUMApplication.app().getString(R.string.missed_call_notification_summary_on) + " " + account.getRealNick());
            builder.setSmallIcon(R.drawable.ic_call);
            builder.setContentIntent(pIntent);

            notificationManager.notify(3, builder.getNotification());
        }
    }

    /**
     * Payload-based variant: the text names the receiver login instead of the account nick. After
     * posting, it raises the receiving account's missed-call count and broadcasts UpdateCalls;
     * when no account matches that login, only the notice is shown.
     */
    public void showMissedCall(final Payload payload) {

        Intent intent = NotificationActionReceiver.getIntent(payload.getSender(), payload.getReciever());
        intent.putExtra("SET_TAB", TabsAdapter.TABS.CALLS.getPosition());
        PendingIntent pIntent = PendingIntent.getBroadcast(SUMApplication.app(), 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build notification
        Notification.Builder builder = new Notification.Builder(SUMApplication.app());
        builder.setAutoCancel(true);
        builder.setTicker(SUMApplication.app().getString(R.string.missed_call_notification_title));
        builder.setContentTitle(SUMApplication.app().getString(R.string.missed_call_notification_title));
        builder.setContentText(SUMApplication.app().getString(R.string.missed_call_notification_summary) + " " + payload.getSender() + " " + SUMApplication.app().getString(R.string.missed_call_notification_summary_on) + " " + payload.getReciever());
        builder.setSmallIcon(R.drawable.ic_call);
        builder.setContentIntent(pIntent);

        notificationManager.notify(3, builder.getNotification());
        final Account account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
        if (account != null) {
            account.getCallsController().incrementCallsCount();
            SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
        }
    }

    /**
     * Static, so it fetches NotificationManager from the system service itself and works before
     * injection. It reposts the running notice under ID 99999 with empty text and request code 0,
     * replacing any notice from showNotifyAppRunning without changing notificationSafeUM.
     */
    public static void refreshNotificator(final Class activity) {
        final NotificationManager nm = (NotificationManager) SUMApplication.app().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(SUMApplication.app(), activity);
        PendingIntent pIntent = PendingIntent.getActivity(SUMApplication.app(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "SafeUM";

        // build notification
        Notification.Builder builder = new Notification.Builder(SUMApplication.app());
        builder.setAutoCancel(false);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText("");
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setContentIntent(pIntent);
        builder.setOngoing(true);
        builder.setNumber((int) System.currentTimeMillis());

        Notification notif = builder.getNotification();
        notif.flags |= Notification.FLAG_ONGOING_EVENT;

        nm.notify(99999, notif);
    }

}
