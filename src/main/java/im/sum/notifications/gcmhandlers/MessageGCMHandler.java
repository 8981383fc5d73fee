/*
 * Turns message-style pushes into a system notification. sendNotification may vibrate and then
 * calls dialogNotify. dialogNotify queues a DialogFutureTask for message payloads and picks the
 * target intent and text by push type when logged in. It also passes any message data for a known
 * account to the private or group push handler; when not logged in it falls back to LoginActivity.
 * notify plays a sound unless the push is silent and posts the notification. Every notification
 * uses id 1 and request code 10001, so a new one replaces the one shown before.
 */
package im.sum.notifications.gcmhandlers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.TabsAdapter;
import im.sum.controllers.push.IncomingPushMessagesHandler;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.notifications.GCMNotificationPlayer;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.notifications.futuretask.DialogFutureTask;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.login.LoginActivity;
import im.sum.viewer.messages.ChatMessagesActivity;

public class MessageGCMHandler {
    private static final String TAG = MessageGCMHandler.class.getSimpleName();
    /**
     * System services are looked up once, when the handler is constructed.
     */
    private final NotificationManager mNotificationManager = (NotificationManager) SUMApplication.app().getSystemService(Context.NOTIFICATION_SERVICE);
    private final IncomingPushMessagesHandler pushMessagesHandler = new IncomingPushMessagesHandler();
    private final IncomingPushGroupMessHandler pushGroupMessageHandler = new IncomingPushGroupMessHandler();
    private final Vibrator vibrationService = (Vibrator) SUMApplication.app().getSystemService(SUMApplication.app().VIBRATOR_SERVICE);

    public void sendNotification(String title, String msg, Payload payload) {
        if (SUMApplication.isVibrationEnable()) {
            // Vibrates for 500 ms; the notification itself sets an empty vibrate pattern.
            vibrationService.vibrate(500);
        }
        dialogNotify(title, msg, payload);
    }

    private void dialogNotify(String title, String msg, Payload payload) {
        boolean isSilent = false;
        // isSilent is read only from payloads that pass the message check; all other pushes always
        // play the sound.
        if (!payload.isNull() && Payload.isMessage(payload)) {
            DialogFutureTask dialogFutureTask = new DialogFutureTask.Builder(payload).build();
            SUMApplication.app().addFuture(dialogFutureTask);
            isSilent = payload.isSilent();
        }
        SUMApplication.app().addOptions(Optional.fromNullable(payload.getReciever()));
        Intent intent;
        PushType type = payload.getType();

        if (SUMApplication.app().isLogged()) {

            // For private messages and files, the caller's title and msg are replaced with
            // localized text naming the sender and the receiving number.
            if (type == PushType.MESSAGE || type == PushType.FILE) {
                intent = new Intent(SUMApplication.app(), chooseActivityToShow(payload.getReciever()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", payload.getSender());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
                intent.putExtra("isCryptoModeEnabled", payload.isEncrypted());
                intent.putExtra("hasGroup", false);
                title = SUMApplication.app().getString(R.string.single_message);
                msg = SUMApplication.app().getString(R.string.u_have_a_msg_from) + " " + payload.getSender() + " " + SUMApplication.app().getString(R.string.on_number) + " " + payload.getReciever();
            } else if (type == PushType.GROUPFILE || type == PushType.GROUPMESSAGE) {
                intent = new Intent(SUMApplication.app(), chooseActivityToShow(payload.getReciever()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", payload.getRoomid());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
                intent.putExtra("isCryptoModeEnabled", payload.isEncrypted());
                intent.putExtra("hasGroup", true);
            } else if (type == PushType.GROUP) {
                Log.d("PUSH_MESSAGE", "GROUP (line 86)");
                intent = new Intent(SUMApplication.app(), chooseActivityToShow(payload.getReciever()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", payload.getRoomid());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
                intent.putExtra("isCryptoModeEnabled", false);
                intent.putExtra("hasGroup", true);
                title = SUMApplication.app().getString(R.string.new_group);
                msg = SUMApplication.app().getString(R.string.group_invite_from) + " " + payload.getSender() + " " + SUMApplication.app().getString(R.string.on_number) + " " + payload.getReciever();
            } else if (type == PushType.DEVICE) {
                title = SUMApplication.app().getString(R.string.confirm_login);
                msg = SUMApplication.app().getString(R.string.attempted_to_login_on_number) + payload.getReciever() + " " + SUMApplication.app().getString(R.string.on_your_mobile_phone) + " " + msg.substring(msg.lastIndexOf("from") + "from".length());
                intent = new Intent(SUMApplication.app(), MainActivity.class);
                intent.putExtra("SET_TAB", TabsAdapter.TABS.CONTACTS.getPosition());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
            } else if (type == PushType.VOICEMAIL) {
                intent = new Intent(SUMApplication.app(), MainActivity.class);
                intent.putExtra("SET_TAB", TabsAdapter.TABS.CALLS.getPosition());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
            } else {
                intent = new Intent(SUMApplication.app(), MainActivity.class);
                intent.putExtra("SET_TAB", TabsAdapter.TABS.CONTACTS.getPosition());
                intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(payload.getReciever()));
            }

            // Message data is extracted with the account's session ID, and only for accounts
            // already stored. Group data and private data go to separate handlers.
            Account acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            if (acc != null) {
                Optional<MessageData> data = payload.getMessageData(acc.getSessionID());

                if (data.isPresent()) {
                    if (data.get().isGroupData()) {
                        pushGroupMessageHandler.handlePushData(data.get(), acc);
                    } else {
                        pushMessagesHandler.handlePushData(data.get(), acc);
                    }
                }
            }
        } else {
            // When not logged in, the notification opens LoginActivity and keeps the caller's
            // title and msg.
            intent = new Intent(SUMApplication.app(), LoginActivity.class);
            intent.putExtra("SOURCES", "GcmIntentService");
            intent.putExtra("fromActivity", "GcmIntentService");
        }

        notify(title, msg, intent, isSilent);
    }

    /**
     * With one account that is current, the chat opens directly. If the target is current and has
     * PIN status, the chat also opens. With several accounts, MainActivity opens if any account
     * has PIN status while the target is missing or lacks it; otherwise the chat opens. Any
     * remaining case opens AccountManagerActivity. Example: two accounts, the target current
     * without PIN and the other with PIN, leads to MainActivity.
     */
    private Class chooseActivityToShow(final String accountNumber) {
        Account accountToSwitch = SUMApplication.app().getAccountManager().getAccount(accountNumber);

        if (SUMApplication.app().getAccountManager().getCurrentAccount() == accountToSwitch
                && SUMApplication.app().getAccountManager().getAllAccounts().size() == 1)
            return ChatMessagesActivity.class;

        if (SUMApplication.app().getAccountManager().getCurrentAccount() == accountToSwitch
                && SUMApplication.app().getAccountManager().getAllAccounts().size() > 1
                && SUMApplication.app().getAccountManager().getCurrentAccount().isAppPinCodeStatus())
           return ChatMessagesActivity.class;

        if (SUMApplication.app().getAccountManager().getAllAccounts().size() > 1) {
            for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
                if (account.isAppPinCodeStatus() && (accountToSwitch == null || !accountToSwitch.isAppPinCodeStatus())){
                    return MainActivity.class;
                }
            }
            return ChatMessagesActivity.class;
        }
        return AccountManagerActivity.class;
    }

    private void notify(String title, String msg, Intent intent, boolean isSilent) {
        Log.d(TAG, "notify: " + title + " " + msg + " " + intent);
        if (!isSilent) {
            GCMNotificationPlayer.getInstance().play();
        }
        // Marks the launched activity as opened from a notification tap.
        intent.putExtra("PUSH_CKLICK", true);
        // The fixed request code with FLAG_CANCEL_CURRENT replaces the previous pending intent, so
        // a tap carries the newest extras.
        PendingIntent pIntent = PendingIntent.getActivity(SUMApplication.app(), 10001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(SUMApplication.app());
        builder.setAutoCancel(false);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_launcher_noti);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX).setVibrate(new long[]{});
        // The fixed id 1 makes each notification overwrite the previous one instead of stacking.
        mNotificationManager.notify(1, builder.getNotification());
    }
}
