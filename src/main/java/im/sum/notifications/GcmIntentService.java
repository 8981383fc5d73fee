/*
 * Receives push messages, parses the "payload" extra into a Payload, and routes it to the call or
 * message notification handler unless the receiving account is already connected. Control runs
 * from onMessageReceived through handleData and ignoreMessage to CallGCMHandler or
 * MessageGCMHandler. The handlers and formatter are created in onCreate, which must run before
 * handleData. The remaining callbacks only log.
 */
package im.sum.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Optional;

import im.sum.chat.Utils;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.event.EventController;
import im.sum.event.argument.ErrorArgs;
import im.sum.notifications.gcmhandlers.CallGCMHandler;
import im.sum.notifications.gcmhandlers.MessageGCMHandler;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class GcmIntentService extends GcmListenerService {

  public static final String TAG = GcmIntentService.class.getSimpleName();

  private MessageGCMHandler messageGCMHandler;
  private CallGCMHandler callGCMHandler;
  private NotificationFormatter notificationFormatter;

  /**
   * handleData relies on these three fields, which are only assigned here.
   */
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate");

    callGCMHandler = new CallGCMHandler();
    messageGCMHandler = new MessageGCMHandler();
    notificationFormatter = new NotificationFormatter();
  }

  public void onTaskRemoved(Intent rootIntent){
    super.onTaskRemoved(rootIntent);
    Log.d(TAG, "onTaskRemoved " + rootIntent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
  }

  @Override
  public void onDeletedMessages() {
    Log.d(TAG, "onDestroy");

  }

  @Override
  public void onMessageSent(String msgId) {
    Log.d(TAG, "Upstream message sent. Id=" + msgId);
  }

  @Override
  public void onSendError(String msgId, String error) {
    Log.d(TAG, "Upstream message send error. Id=" + msgId + ", error" + error);
  }


  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "onUnbind " + intent);
    return super.onUnbind(intent);
  }

  @Override
  public void onMessageReceived(String from, Bundle data) {
    Log.d(TAG, "from " + from + " data: " + data);
    handleData(data);
  }

  /**
   * An empty bundle is only logged. A missing payload, or one Payload.build cannot parse, does
   * nothing. Any exception is logged and raised as an error event with the bundle contents as the
   * reason, and is not rethrown.
   */
  protected void handleData(final Bundle extras) {
    if (!extras.isEmpty()) {
      try {
        Log.d(TAG, "TITLE: " + extras.getString("key1") + "\n");
        Log.d(TAG, "MESSAGE: " + extras.getString("key2") + "\n");
        Log.d(TAG, "PAYLOAD: " + extras.getString("payload") + "\n");
        String stringerPayload = extras.getString("payload");

        if(stringerPayload != null){
          Optional<Payload> payloadOptions = Payload.build(stringerPayload);
          if(payloadOptions.isPresent()) {
            final Payload payload = payloadOptions.get();

            // The formatter is a shared field, so addPayload is called before each use. key1 and
            // key2 are the raw title and message, replaced for REQUEST and CONFIRM payloads.
            String title = notificationFormatter.addPayload(payload).handleTitle(extras.getString("key1"));
            String message = notificationFormatter.addPayload(payload).handleMessage(extras.getString("key2"));

            if (null != message) {
              // A message that is the literal text "null" is shown as the deleted-message marker.
              if(message.equals("null")) {
                message = MessageData.DELETED;
              }
            }

            Log.d(TAG, "109");

            if(!ignoreMessage(payload)) {
              Log.d(TAG, "111");
              // Call payloads go to the call handler, and everything else becomes a message
              // notification with the formatted title and text.
              if (payload.isCall()) {
                //Handle call
                Log.d(TAG, "112");
                callGCMHandler.callNotify(payload);
              } else {
                //Handle message
                messageGCMHandler.sendNotification(title, message, payload);
              }
            }

          }
        }
      } catch (Exception e) {
        Log.d(TAG, "error: " + Utils.fullStackTrace(e));
        Utils.writeLog(this.getClass().getName() + " handleData exception: " + e);
        EventController.e(ErrorArgs.newBuilder().exception(e).reason("unsupported:" + extras.toString()).build());
      }
    } else {
      Utils.writeLog(this.getClass().getName() + "extras isEmpty()");
    }
  }

  /**
   * Returns true, which suppresses the notification, when the receiver's account exists, is
   * current, and either its messages client is connected or the sender is the fixed system name
   * and its auth client is connected. An unknown receiver gives false.
   */
  private boolean ignoreMessage(Payload payload){
    boolean result = false;
    Account current_account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
    if(current_account != null && current_account.getConnections().getMessagesClient().isConnectedSUM() && current_account.isCurrent()){
      result = true;
      Log.d(TAG, "ignored message due to connected messages client: " + payload);
    } else if( current_account != null && "SafeUM".contentEquals(payload.getSender())
            && current_account.getConnections().getAuthClient().isRealConnected() && current_account.isCurrent()){
      result = true;
    }

    return result;
  }
}
