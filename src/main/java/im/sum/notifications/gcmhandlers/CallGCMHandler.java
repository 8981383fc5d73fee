/*
 * Reacts to call pushes and drives account authentication for incoming calls. Silent pushes are
 * dropped. A missed-call push cancels the pending CallFuture when sender and receiver match, then
 * broadcasts and shows a missed-call notification. Any other call push, when the app is not busy,
 * queues a fast CallFutureTask (except for SIP calls), picks a reanimation strategy, and gets or
 * creates the receiver's account. It then runs NewFastStrategy with a GCMAsyncReporter as
 * listener, whose callbacks open the call screen on success or PushCallActivity on failure. The
 * builder and callFuture fields hold only the latest call, so each new call replaces them.
 */
package im.sum.notifications.gcmhandlers;

import android.content.Intent;

import com.google.common.base.Optional;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AuthClient;
import im.sum.connections.BaseClient;
import im.sum.connections.SipClient;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.sip.SipResponse;
import im.sum.notifications.NewFastStrategy;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.OnlyMessageReanimate;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.notifications.futuretask.CallFutureTaskBuilder;
import im.sum.store.Account;
import im.sum.store.AccountManager;
import im.sum.store.AccountReanimation;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.PushCallActivity;

public class CallGCMHandler {
    private static final String TAG = CallGCMHandler.class.getSimpleName();
    private final NewFastStrategy fastCallStrategy = new NewFastStrategy(SUMApplication.app());
    /**
     * Kept so that a failed authentication can rebuild the same task with fast off. It is left
     * unchanged by SAFEUMINCALL pushes.
     */
    private CallFutureTaskBuilder builder;
    /**
     * Future of the most recent incoming call, overwritten on each reanimation, so a missed-call
     * push can only cancel the latest call.
     */
    private CallFuture callFuture;

    public void callNotify(Payload payload) {

        Log.d(TAG, "callNotify: isBusy=[" + SUMApplication.app().isBusy() + "], payload=[" + payload + "]");
        // Silent pushes return before setHasCall, so they leave no trace on the P2P controller.
        if (payload.isSilent()) {
            return;
        }
        // Set before branching, so missed and incoming calls both mark the current account.
        SUMApplication.app().getCurrentAccount().getP2PController().setHasCall();
        if (payload.getType() == PushType.AUDIOCALLMISSED ||
                payload.getType() == PushType.VIDEOCALLMISSED) {

            // Cancels only when the pending future belongs to the same sender and receiver pair.
            // The reporter callbacks test isCancelled, so a cancelled call never opens its screen.
            if (callFuture != null && callFuture.check(payload)) {
                callFuture.cancel();
            }
            SUMApplication.app().sendBroadcast(
                    new Intent(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED"));
            Log.d("MissedFinishReceiver", " CallGCM Handler controller missedCall");

            NotificationsController.getInstance().showMissedCall(payload);
        } else {
            // When the app is busy, the incoming call is dropped: no future, no task and no
            // account reanimation.
            if (!SUMApplication.app().isBusy()) {
                applyingFastStrategy(payload);
            }
        }
    }

    private void applyingFastStrategy(Payload payload) {
        Log.d(TAG, "applyingFastStrategy: " + payload);

        SUMApplication.app().addOptions(Optional.fromNullable(payload.getReciever()));
        // SIP calls get no CallFutureTask, but still go through reanimation below.
        if (payload.getType() != PushType.SAFEUMINCALL) {
            builder = new CallFutureTaskBuilder(payload).setActivated(false).fast();
            CallFutureTask futureTask = builder.build();
            SUMApplication.app().addFuture(futureTask);
        }

        reanimateAccountFromAutoLogin(payload);
    }

    private void reanimateAccountFromAutoLogin(Payload payload) {
        AccountManager accountManager = SUMApplication.app().getAccountManager();
        boolean isNewAccount;
        // True only when the receiver is unknown but other accounts exist. For example, with two
        // stored accounts and a push for a third number, the call intent carries
        // remove_account_after_call=true. With no stored accounts the value is false.
        if (accountManager.getAccount(payload.getReciever()) == null && accountManager.size() > 0) {
            isNewAccount = true;
        } else {
            isNewAccount = false;
        }
        // With at least one stored account a full AccountReanimation is used, otherwise
        // OnlyMessageReanimate. The size is read before getOrNewAccount can add an account.
        fastCallStrategy.changeReanimation(accountManager.size() > 0 ?
                new AccountReanimation() : new OnlyMessageReanimate());
        Account account = accountManager.getOrNewAccount(payload.getReciever());
        GCMAsyncReporter reporter = new GCMAsyncReporter(payload, account, isNewAccount);
        // Stored before apply starts, so a missed-call push that arrives during authentication can
        // cancel it.
        callFuture = reporter.getCallFuture();
        fastCallStrategy.setListener(reporter);
        fastCallStrategy.apply(payload, account);
    }

    /**
     * Listener for NewFastStrategy. As an inner class it reaches the handler's builder field when
     * authentication fails.
     */
    private class GCMAsyncReporter implements AuthClient.AsyncReporter {
        private final Payload payload;
        private final Intent finalIntent;
        private final Account account;
        private final CallFuture callFuture;

        public GCMAsyncReporter(final Payload payload,
                                final Account account, boolean isNewAccount) {
            this.payload = payload;
            // Built once here so both callbacks share and extend the same intent.
            finalIntent = getIntent(payload, isNewAccount);
            finalIntent.putExtra("remove_account_after_call", isNewAccount);
            this.account = account;
            this.callFuture = new CallFuture(payload);
        }

        private Intent getIntent(Payload payload, boolean isNewAccount) {
            // SAFEUMINCALL uses the SIP incoming intent, audio calls use AudioCallActivity, and
            // everything else uses VideoCall.
            return payload.getType() == PushType.SAFEUMINCALL ?
                    AudioCallActivity.getSipInIntent(payload, getClass()) :
                    payload.isAudioCall() ?
                            AudioCallActivity.getInPushedIntent(payload, getClass(), isNewAccount) :
                            VideoCall.getInPushedIntent(payload, isNewAccount);
        }

        public CallFuture getCallFuture() {
            return callFuture;
        }

        @Override
        public void onAuthenticateSuccess() {
            Log.d(TAG, "onAuthenticateSuccess");
            if (callFuture.isCancelled()) {
                Log.d(TAG, "onAuthenticateSuccess cancelled");
                return;
            }

            Log.d(TAG, "line 144");
            // The future completes before the account switch, so a later missed-call cancel has no
            // effect on this call.
            callFuture.done(account);
            Log.d(TAG, "line 148");
            if (!account.isCurrent()) {
                Log.d(TAG, "line 148");
                account.makeCurrent();
            }
            Log.d(TAG, "line 155");
            // SIP calls connect the SIP client and hand it the offer parsed from the payload JSON.
            // No activity is started here.
            if (payload.getType() == PushType.SAFEUMINCALL) { // is sip
                Log.d(TAG, "line 158");
                final SipClient sipClient = account.getConnections().getSipClient();
                sipClient.connect();
                sipClient.remoteSipOffer(SipResponse.valueOf(payload.getJsonPayload()));
                Log.d(TAG, "line 164");
                return;
            }

            Log.d(TAG, "line 169");
            // For group calls, the group list is fetched first so the groups buffer holds the room
            // before the call screen opens. Cancellation is checked again in the response because
            // a missed-call push may arrive meanwhile.
            if (payload.isGroup()) {
                Log.d(TAG, "line 173");
                final BaseClient client = account.getConnections().getContactsClient();
                client.connect();

                Log.d(TAG, "line 178");
                GetGroupChatsRequest getGroupsRequest = new GetGroupChatsRequest();
                getGroupsRequest.setCallBack(new AbstractInvoker<GetGroupChatsResponse>() {
                    @Override
                    public void onSuccess(GetGroupChatsResponse data) {
                        Log.d(TAG, "GetGroupChatsResponse: " + data);
                        account.getGroupsBuffer().putAll(data.getGroupData(account));
                        finalIntent.putExtra("GROUP_ROOM_ID", payload.getRoomid());

                        if (callFuture.isCancelled()) {
                            Log.d(TAG, "onAuthenticateSuccess cancelled (group)");
                            return;
                        }
                        Log.d(TAG, "start Activity 191");
                        SUMApplication.app().startActivity(finalIntent);
                    }
                });
                getGroupsRequest.execute(client);
            } else {
                Log.d(TAG, "start Activity 197");
                SUMApplication.app().startActivity(finalIntent);
            }
        }

        @Override
        public void onAuthenticateFail(Reason reason) {
            Log.d(TAG, "onAuthenticateFail " + reason);
            if (callFuture.isCancelled()) {
                Log.d(TAG, "onAuthenticateFail cancelled");
                return;
            }
            // Fails the future, retargets the intent to PushCallActivity with sender, receiver and
            // payload, and re-queues the task with fast turned off.
            callFuture.failure(reason);
            finalIntent.setClass(SUMApplication.app(), PushCallActivity.class);
            finalIntent.putExtra("GROUP_ROOM_ID", payload.isGroup());
            finalIntent.putExtra("USER_LOGIN", payload.getSender());
            finalIntent.putExtra("RECEIVER_LOGIN", payload.getReciever());
            finalIntent.putExtra("PAYLOAD", payload);
            if (builder != null) {
                builder.setFast(false);
                SUMApplication.app().addFuture(builder.build());
            }
            Log.d(TAG, "start Activity 222");
            SUMApplication.app().startActivity(finalIntent);
        }
    }
}
