/*
 * Sets up and tears down one audio call in three variants: SIP through SipRTCEngine, one-to-one
 * WebRTC through WebRTCEngine, and group WebRTC through PeersManager. initialize submits this
 * object's run to a shared executor. run builds the engine for the variant, attaches it to the
 * account's controller and, depending on the call flags and the payload, starts or pushes the call
 * at once. accept and disconnectAndExit can come from the UI before setup has finished; in that
 * case they only set needExecution or needFinish, and checkInitState replays them once the future
 * completes.
 */
package fm.android.conference.webrtc;

import android.os.AsyncTask;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.connections.SipClient;
import im.sum.connections.control.messages.MessageQueueResend;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.Payload;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.p2p.webrtcengine.GroupCallItem;
import im.sum.p2p.webrtcengine.PeersManager;
import im.sum.p2p.webrtcengine.SipRTCBuilder;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.WebRTCBuilder;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class AudioCallPresenter implements Runnable {

    public static final String TAG = AudioCallPresenter.class.getSimpleName();
    private CallListener audioCallListener;
    private Payload payload;
    private Account account;
    private WebRTCEngine webRTCEngine;
    private SipRTCEngine sipRTCEngine;
    private PeersManager peersManager;
    /**
     * Future of run; it is null until initialize is called and becomes done only after run has
     * returned.
     */
    private ListenableFuture<?> initFutures;
    /**
     * These two flags hold accept and disconnect requests made while initFutures is not done.
     * checkInitState replays them once initFutures is done.
     */
    private volatile boolean needExecution = false;
    private volatile boolean needFinish = false;
    private String opponent;
    private GroupData groupData;
    private CallArgument callArgument;

    /**
     * groupData stays null for calls without a room, and run uses that null to pick the one-to-one
     * path.
     */
    public AudioCallPresenter(Account account, CallArgument callArgument, CallListener audioCallListener) {
        this.account = account;
        this.callArgument = callArgument;
        this.audioCallListener = audioCallListener;

        opponent = callArgument.user;
        payload = callArgument.payload;
        if (callArgument.hasGroup()) {
            groupData = account.getGroup(callArgument.roomID);
        }
    }

    synchronized void disconnectAndExit(final boolean isLocalDispose, final String callTime) {
        // The current activity is switched to MainActivity even when the teardown itself is
        // deferred.
        SUMApplication.app().setCurrentActivity(MainActivity.class);
        // A teardown that comes before setup has finished is only recorded; checkInitState later
        // calls this method again with isLocalDispose true and a null callTime.
        if (initFutures == null || !initFutures.isDone()) {
            needFinish = true;
        } else {
            // Disposal runs on the AsyncTask pool, so the caller (often the UI thread) does not
            // wait for the engines to shut down.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // For SIP the engine is disposed first, then unbound from the account's shared
                    // SipClient.
                    if (callArgument.isSipCall) {
                        if (sipRTCEngine != null) sipRTCEngine.dispose(isLocalDispose);
                        account.getConnections().getSipClient().unbind();
                    } else if (callArgument != null) {
                        if (!callArgument.hasGroup()) {
                            if (webRTCEngine != null) webRTCEngine.dispose(isLocalDispose);
                            // A one-to-one call is removed from the controller under its
                            // opponent's name.
                            account.getP2PController().removeCall(webRTCEngine.getOpponent());
                        } else {
                            GroupCallItem item = peersManager.getCallItem();
                            // For a group call the call time is stored on the group call item
                            // before the call is removed by room id and the peers are disposed.
                            item.setCallTime(callTime);

                            account.getGroupP2PController().removeCall(groupData.getRoomID());
                            if (peersManager != null) peersManager.dispose(isLocalDispose);
                        }
                    }
                }
            });
        }
    }

    private void initializeSipCall() {
        sipRTCEngine = SipRTCBuilder.newBuilder()
                .account(account)
                .opponent(callArgument.user)
                .type(ChannelType.AUDIO_CALL)
                .callListener(audioCallListener)
                .build();

        SipClient sipClient = account.getConnections().getSipClient();
        // The SipClient comes from the account's connections and is shared; bind gives it this
        // call's engine.
        sipClient.bind(sipRTCEngine);

        // Only the calling side initializes the SIP client here; on the receiving side accept does
        // it when the payload is not pushed.
        if (callArgument.isMyCall) {
            sipClient.initialize();
        }
        checkInitState();
    }

    /**
     * Called as the last step of every run() branch and again once initFutures is done, so both
     * replays happen only after the engine fields are set.
     */
    private synchronized void checkInitState() {
        Log.d(TAG, "state: Webrtc[" + (webRTCEngine != null) + "]" + ", Peersmanager[" + (peersManager != null) + "] needExecution[" + needExecution + "] needFinish[" + needFinish + "]");
        // When this runs at the end of run, initFutures is not yet done, so accept and
        // disconnectAndExit only set their flags again; the replay that acts is the one from the
        // completion listener in initialize.
        if (needExecution) accept();
        if (needFinish) disconnectAndExit(true, null);
    }

    public synchronized void accept() {
        Log.d(TAG, "accept: needExecution=[" + needExecution + "], initFutures=[" + initFutures.isDone() + "]");

        Log.d(TAG, "accept: payload=[" + payload + "]");
        // Example: the user accepts while run is still building the engine, so needExecution is
        // set; once run returns, the listener calls accept again, this branch is taken and the
        // flag is cleared.
        if (initFutures.isDone()) {
            needExecution = false;
            Log.d(TAG, "accept: " + peersManager + " " + payload);
            // SIP answer path: the client is initialized only for a payload that is present and
            // not pushed.
            if (sipRTCEngine != null && payload != null && payload.isNotPushed()) {
                account.getConnections().getSipClient().initialize();
            } else {
                // For a group call, accepting starts the call for the whole PeersManager.
                if (peersManager != null) {
                    account.getGroupP2PController().initiateCall(
                            Preconditions.checkNotNull(peersManager, "Reason: " + payload));
                }
                // A one-to-one call is started here only for a not-pushed payload. Calls accepted
                // at once (acceptNow) were already started in run().
                if (webRTCEngine != null && payload != null && payload.isNotPushed() && !callArgument.acceptNow) {
                    Log.d(TAG, "accept (not pushed): " + webRTCEngine + " " + payload);
                    account.getP2PController().initiateCall(Preconditions.checkNotNull(webRTCEngine, "Reason: " + payload));
                }
            }
        } else {
            needExecution = true;
        }
    }

    public void initialize() {
        ListeningExecutorService SERVICE = MessageQueueResend.ServiceHolder.SCHEDULED_EXECUTOR_SERVICE();
        initFutures = SERVICE.submit(this);
        // The listener fires after run has returned and runs on the AsyncTask pool, so it replays
        // any accept or disconnect recorded during setup.
        initFutures.addListener(new Runnable() {
            @Override
            public void run() {
                checkInitState();
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void run() {
        Log.d(TAG, "initRunnable " + callArgument);
        if (callArgument.isSipCall) {
            initializeSipCall();
        } else {
            if (groupData != null) {
                peersManager = new PeersManager(ChannelType.AUDIO_CALL, groupData, audioCallListener, account);
                Log.d(TAG, "run: peersManager " + peersManager + " isPush: " + callArgument.isPushCall + " isMyCall: " + callArgument.isMyCall);
                // The call item is attached to the group controller before it is pushed or
                // started.
                account.getGroupP2PController().attachCallItme(peersManager);

                // A pushed call is handed to pushCall, a call started by this user is begun at
                // once, and any other call waits for accept.
                if (callArgument.isPushCall) {
                    account.getGroupP2PController().pushCall(peersManager, ChannelType.AUDIO_CALL, groupData);
                } else if (callArgument.isMyCall) {
                    account.getGroupP2PController().initiateCall(peersManager);
                }
                checkInitState();
            } else {
                webRTCEngine = WebRTCBuilder.newBuilder()
                        .account(account)
                        .opponent(opponent)
                        .type(ChannelType.AUDIO_CALL)
                        .callListener(audioCallListener)
                        .build();

                account.getP2PController().attachCallItem(webRTCEngine);

                // A null payload means an outgoing call, started at once; a pushed payload goes to
                // pushCall; a payload that is not pushed waits for accept.
                if (payload != null) {
                    if (!payload.isNotPushed()) {
                        account.getP2PController().pushCall(webRTCEngine, ChannelType.AUDIO_CALL, callArgument.getUser());
                    }
                } else account.getP2PController().initiateCall(webRTCEngine);

                if (webRTCEngine != null && callArgument != null) {
                    if (callArgument.acceptNow) {
                        Log.d(TAG, "accept (pushed): " + webRTCEngine + " " + payload);
                        account.getP2PController().initiateCall(Preconditions.checkNotNull(webRTCEngine, "Reason: " + payload));
                    }
                }
                checkInitState();
            }
        }
    }

    public void onPhoneCallStart() {
        // Mutes the local microphone track while a regular phone call is active; onPhoneCallFinish
        // turns it back on.
        if (webRTCEngine != null) webRTCEngine.setEnableLocalAudioTrack(false);
        if (sipRTCEngine != null) sipRTCEngine.setEnableLocalAudioTrack(false);
    }

    public void onPhoneCallFinish() {
        if (webRTCEngine != null) webRTCEngine.setEnableLocalAudioTrack(true);
        if (sipRTCEngine != null) sipRTCEngine.setEnableLocalAudioTrack(true);
    }

    public void sendHoldCallMessage() {
        // Hold and resume are sent only for one-to-one WebRTC calls; for SIP and group calls these
        // methods do nothing.
        if (webRTCEngine != null) webRTCEngine.sendHoldCallMessage();
    }

    public void sendResumeCallMessage() {
        if (webRTCEngine != null) webRTCEngine.sendResumeCallMessage();
    }

    public void missCall() {
        if (peersManager != null) ;
        // Only the side that started a one-to-one call sends the MISSED signal, addressed to the
        // opponent over the messages client; its callback only logs a success.
        if (webRTCEngine != null && webRTCEngine.isInitiator()) {
            SendDataRequest missedSignal = SendDataRequest.genericSignal(webRTCEngine.getOpponent(), webRTCEngine.getChannelType().MISSED);
            missedSignal.setCallBack(new AbstractInvoker() {
                @Override
                public void onSuccess(AbstractJMessage response) {
                    Log.d("MissedCall", "onSuccess: " + response);
                }
            });
            missedSignal.execute(account.getConnections().getMessagesClient());
        }
    }

    public void setExecution(boolean b) {
        // Sets the pending-accept flag directly, so passing false cancels a replay that
        // checkInitState would otherwise run.
        needExecution = b;
    }
}
