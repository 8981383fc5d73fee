/*
 * Uploads the device phone book to the contacts server one entry at a time, then requests the
 * contact list. onHandleIntent reads the entries from SyncUtils and passes a list iterator to
 * sendSyncRequest. Each request's background callback either calls sendSyncRequest again with the
 * same iterator or, after the last entry, sends the contact list request, so only one sync request
 * is in flight at a time. isRunning is set in onStartCommand and cleared in onDestroy.
 */
package im.sum.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.BaseClient;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBResponse;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.ContactListRequestExtended;

import java.util.List;
import java.util.ListIterator;

public class StartSyncIntentService extends IntentService {

    /**
     * Static and public so other classes can check whether a sync has been started and the service
     * not yet destroyed.
     */
    public static boolean isRunning = false;
    private static final String TAG = StartSyncIntentService.class.getSimpleName();
    /**
     * 60 * 1000 = 60,000 ms, the wait applied both to the first send of each request and to every
     * resend after a timeout.
     */
    private int SYNC_WAITING_TIME = 60 * 1000;

    public StartSyncIntentService() {
        super(TAG);
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, StartSyncIntentService.class);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRunning) {
            isRunning = false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<SynchronizedData> list = SyncUtils.getPhoneBookList();
        // With an empty phone book nothing is sent, and the contact list request is skipped too.
        if (list.size() != 0) {
            sendSyncRequest(list.listIterator());
        }

    }

    /**
     * Sends only the entry at the iterator's position; the callbacks continue the chain, so the
     * shared iterator is advanced here alone.
     */
    private void sendSyncRequest(ListIterator<SynchronizedData> iterator) {
        // Looked up on each call; the timeout handler resends through the client captured for this
        // particular request.
        final BaseClient contactsClient = SUMApplication.app().getCurrentAccount().getConnections().getContactsClient();
        if (iterator.hasNext()) {
            final SyncPBRequest syncRequest = new SyncPBRequest();
            syncRequest.setData(iterator.next());

            syncRequest.setCallBack(new AbstractInvoker<SyncPBResponse>() {
                @Override
                public void onBackground(SyncPBResponse response) {
                    Log.d(TAG, response.toString());
                    // A failed response is only reported as a SYNC debug event; the chain still
                    // moves on to the next entry.
                    if (!response.isSuccess()) {
                        EventController.e(
                                new DebugArg
                                        .Builder()
                                        .type(DebugType.SYNC)
                                        .additional("response:" + response.toString() + " request:" + syncRequest.toString())
                                        .build()
                        );
                    }
                    // After the last entry the contact list is requested for the account manager's
                    // current account.
                    if (!iterator.hasNext()) {
                        Log.d(TAG, "Contact list sent");
                        sendContactListRequest(SUMApplication.app().getAccountManager().getCurrentAccount());
                    } else {
                        sendSyncRequest(iterator);
                    }
                }

                @Override
                public void onError(SyncPBResponse response) {
                    SToast.showFast(SUMApplication.app().getString(R.string.phonebook_sync_failed));
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d(TAG, "onResponseTimeOut sync");
                    // Resends the same request with the same 60 s wait; the iterator is not
                    // advanced, and the shown code sets no retry limit.
                    request.setWaitingTime(SYNC_WAITING_TIME);
                    request.execute(contactsClient);
                }
            });
            Log.d("SynchronizeActivity", syncRequest.toString());
            syncRequest.setWaitingTime(SYNC_WAITING_TIME);
            syncRequest.execute(contactsClient);
        }
    }

    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();
        contactRequest.setCallBack(new ContactListRequestExtended(account));
        contactRequest.execute(account.getConnections().getContactsClient());
    }

}
