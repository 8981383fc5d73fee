/*
 * Maintains an account's websocket connection to its contacts server and authenticates each new
 * connection through an ALT login chain. Only the first successful login requests the contact list
 * and the group chats. The group chats result replaces the account's groups buffer and then starts
 * a group dialogs request over the messages client. Incoming frames go first to the shared
 * requests executor, and frames it does not claim are dispatched by their "action" field to a
 * fixed table of notification handlers. Login failures are counted per connection and trigger a
 * reconnect when the node has changed.
 */
package im.sum.connections;

import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.GroupMessagesHandler;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.controllers.messages.handlers.EnterAnotherDeviceHandler;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.autoresponse.group_notification.GroupChatsNewNotificationHandler;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileNewNotificationHandler;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileUpader;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.GroupDialogsRequest;
import im.sum.data_types.api.messagesV2.GroupDialogsResponse;
import im.sum.debuger.DebugArg;
import im.sum.event.EventController;
import im.sum.event.NotifyArgument;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.ContactListRequestExtended;

import java.util.Map;

public class ContactsClient extends BaseClient {

  /**
   * Maps the "action" field of unsolicited server frames to the handler that applies them to the
   * account. The map is static, so every instance shares these handler objects. An action missing
   * from the map makes get return null, so the process call throws and the catch block in
   * handleResponse reports it.
   */
  private static final Map<String, ProfileUpader> UPDATER = new ImmutableMap.Builder<String, ProfileUpader>()
      .put("ProfileNewNotification", new ProfileNewNotificationHandler())
      .put("GroupChatsNewNotification", new GroupChatsNewNotificationHandler())
      .put("EnterAnotherDevice", EnterAnotherDeviceHandler.getInstance())
      .build();
  private static final String TAG = ContactsClient.class.getSimpleName();

  private final GroupDialogsRequest groupDialogsRequest;
  private final ContactListRequest contactRequest;
  private final GetGroupChatsRequest getGroupsRequest;

  /**
   * Combined with the node address by Utils.toWssURI in setServerAddress to form the websocket
   * URI.
   */
  private String serverPort = "8080/Cls";
  /**
   * Counts ALT login or key failures against the current node. onConnect resets it to zero on each
   * new connection. It stops at 10, and after that each further failure shows a toast instead of
   * counting.
   */
  private int altLoginAttempts = 0;

  private GroupMessagesHandler groupMessagesHandler;

  /**
   * The three requests are created once here and reused for the life of the client. Only the group
   * chats request gets a 7000 ms waiting time before its timeout callback fires.
   */
  public ContactsClient (Account account) {
    this.account = account;

    webSocketConnection = new WebSocketClient("ContactsClient", new ContactsClientALtLoginListener(),
        extraHeaders, this);
    webSocketConnection.setSoTimeout(7000);
    groupMessagesHandler = new GroupMessagesHandler(account, SUMApplication.app());
    groupDialogsRequest = new GroupDialogsRequest();

    contactRequest = new ContactListRequest();
    contactRequest.setCallBack(new ContactListRequestExtended(account));
    getGroupsRequest = new GetGroupChatsRequest();
    getGroupsRequest.setCallBack(new GetGroupInvoker());
    getGroupsRequest.setWaitingTime(7000L);
  }

  /**
   * Sends through the contacts client registered on the account rather than directly through this
   * object.
   */
  private void sendContactListRequest (final Account account) {
    contactRequest.execute(account.getConnections().getContactsClient());
  }

  @Override
  public void setServerAddress (final String serverAddress) {
    super.serverAddress = serverAddress;
    uri = Utils.toWssURI(serverAddress, serverPort);
  }

  @Override
  public void connect () {
    Log.d(TAG, "connect() line 90");
    // Re-reads the account's current node on every connect, so a node change takes effect on the
    // next connect. checkNotNull throws before any connection attempt if no node is set.
    setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
    super.connect();
  }

  private void getGroupDialogs () {
    // The callback is replaced on each call, and the request travels over the messages client, not
    // this one.
    groupDialogsRequest.setCallBack(new GroupDialogsInvoker());
    groupDialogsRequest.execute(account.getConnections().getMessagesClient());
  }

  private class GroupDialogsInvoker extends AbstractInvoker<GroupDialogsResponse> {

    @Override public void onSuccess (final GroupDialogsResponse response) {
      groupMessagesHandler.notify(response, account);
      NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();
    }
  }

  private class GetGroupInvoker extends AbstractInvoker<GetGroupChatsResponse> {

    @Override public void onSuccess (GetGroupChatsResponse response) {
      super.onSuccess(response);
      Log.d("GetGroupInvoker", response.toString());
      // Clearing before putAll drops groups the server no longer returns instead of accumulating
      // them.
      account.getGroupsBuffer().clear();
      account.getGroupsBuffer().putAll(response.getGroupData(account));
      NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();
      // Chained here so dialogs are fetched only after the groups buffer holds the current groups.
      getGroupDialogs();
    }

    @Override public void onResponseTimeOut (AbstractJMessage request) {
      // The same request is re-sent with a fresh 7000 ms wait, so it keeps retrying until a
      // response arrives.
      request.setWaitingTime(7000L);
      request.execute(account.getConnections().getContactsClient());
    }
  }

  class ContactsClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

    @Override
    public void onFail (ALTLoginChain.Reason reason) {
      Log.d(BaseClient.TAG, this.getClass().getSimpleName() + " onFail: " + reason);
      final AuthClient authClient = account.getConnections().getAuthClient();
      Log.d(TAG, "onFail: " + reason + " session present: " + (account.getSessionID() != null) + " AUTH:"
          +authClient.isConnected() + " " +authClient.serverAddress+ " ContactsClient:" + serverAddress);
      Log.d(TAG,"Node:" + SUMApplication.app().getNode() + " " + account.getServerPublicKey());

      // Only these two reasons change state; every other reason is just logged.
      if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR) {
        Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
        // Still on the account's current node means the failure is counted. A null or different
        // address means the node changed, so the client reconnects to the current node instead.
        // Example: after ten counted failures the counter stays at 10, and each further failure
        // posts a toast.
        if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())) {
          if(altLoginAttempts < 10) {
            altLoginAttempts++;
            Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
          } else {
            // Posting through a Handler on the main looper runs the toast on the UI thread,
            // whichever thread calls onFail.
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
              @Override
              public void run() {
                SToast.showFast("ContactsClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
              }
            });
          }
        } else {
          Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
          reconnectToAddress(account.getCurrentNode());
        }
      } else {
        Log.d(TAG, "else onFail reason: " + reason);
      }
    }

    @Override protected void handleResponse (String answer) {
      Log.d("ContactTest", answer);
      try {
        // The executor gets the first chance to match the frame to a pending request. Only when it
        // returns false is the frame treated as a notification, and frames without an "action"
        // field are ignored.
        if (!RequestsExecutor.getInstance().handleResponse(answer)) {
          final Optional<String> action = JSONUtiles.extractFieldIfExist(answer, "action");
          if (action.isPresent()) {
            UPDATER.get(action.get()).process(account, JSONUtiles.asJson(answer));
          }
        }
      } catch (Exception e) {
        // Any exception, including one from an unknown action, is reported with the raw answer
        // instead of being thrown to the websocket client.
        EventController.e(DebugArg.newBuilder()
            .line(101)
            .sources(this)
            .exception(e)
            .response(answer)
            .additional("unexpected action:")
            .build()
        );
      }
    }

    @Override
    public void onSuccess(ALTLoginResponse response) {
      Log.d(BaseClient.TAG, this.getClass().getSimpleName() + " auth onSuccess");

      // The connection is marked usable and queued messages are flushed before the initial data
      // requests below are sent.
      isConnectedSUM = true;
      sendMessageQueue();
      Log.d(TAG, "Alt Login Succeed");
      account.setConnectionToContactsServerValid(true);
      Log.d("DevTest1","Cont AltProcess: " + response.isSyncDouble());
      // Accounts whose login response reports a synced double device are handed to the double
      // device handler.
      if(response.isSyncDouble()) {
        Log.d("DevTest1", "Cont AltProcess: 150");
        DoubleDeviceAltHandler.getInstance().add(account);
      }
      // Once isFirst is cleared, later logins re-authenticate without repeating the contact list
      // and group chats load.
      if(isFirst) {
        isFirst = false;
        sendContactListRequest(account);
        getGroupsRequest.execute(ContactsClient.this);
      }
    }

    @Override public void onConnect () {
      super.onConnect();
      Log.d(TAG, "Client connect = " + hashCode());

      // Each new connection starts with a fresh budget of ten counted failures.
      altLoginAttempts = 0;

      // An empty account skips the login chain, so onSuccess never runs for this connection.
      if (!account.isEmpty()) {
        Log.d(TAG, "=====================================================");
        Log.d(TAG, "connecting with " + account.getServerPublicKey().get() + " node:" + serverAddress);
        Log.d("KeyFinder", "ContactsClient onConnect " + account.getCurrentNode() + " " + account.getServerPublicKey().get());
        Log.d(TAG, "AUTH CONNECTED TO :" + account.getConnections().getAuthClient().serverAddress);
        Log.d(TAG, "======================================================");
        Log.d(TAG, "Node in list:" + account.getSessionKeyMap().size());
        for (final String key : account.getSessionKeyMap().keySet()) {

          Log.d(TAG, "Node:" + key);
        }
        Log.d(TAG, "==================================================");

        // The chain logs in to the account's current node using an existing session key and
        // reports back to this listener's onSuccess or onFail.
        final ALTLoginChain.Mode mode = ALTLoginChain.Mode.EXIST_SESSION_KEY;
        ALTLoginChain.newALTLoginChain().account(account).client(ContactsClient.this)
            .nodeUrl(account.getCurrentNode()).clientName("ContactsClient").mode(mode)
            .listener(this).build().execute();
      }
    }

    @Override public void onDisconnect (WebSocketClient.CloseCode code, Exception reason) {
      Log.d(TAG, "onDisconnect: " + reason);
      // The base listener handles the close first; this override only logs.
      super.onDisconnect(code, reason);
      Log.d("KeyFinder", "ContactsClient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
      if (code == WebSocketClient.CloseCode.SSL) {
      }
    }
  }
}
