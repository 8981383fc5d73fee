/*
 * Routes call-signalling messages for one account to per-opponent WebRTC engines and keeps a
 * CallItem per opponent for calls that have no engine yet. Candidates and offers that arrive
 * before an engine exists are stored in the CallItem, and a new incoming offer opens the
 * incoming-call screen. initiateCall or pushCall later registers the engine, and initiateCall
 * replays the stored offer into it. removeCall and remoteCallDisconnect clear both maps and stop
 * the hold tone. A nested listener on the messages client re-links outgoing engines after a
 * reconnect.
 */
package im.sum.p2p.controllers;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.RemoteByeListener;
import fm.android.conference.webrtc.VideoCall;

import im.sum.R;
import im.sum.connections.MessagesClient;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.Enginable;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.calls.CallIncomingActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PController implements AbstractP2PController {


    public static final String TAG = P2PController.class.toString();
    /**
     * Looping hold-tone player; it is non-null only between playSound and stopSound.
     */
    private MediaPlayer holdMp;
    /**
     * Per-account pending-call flag; clearCallPayload combines these flags across all accounts
     * into the app-wide call payload flag.
     */
    private boolean isFutureCall;
    /**
     * Engines keyed by opponent login (the message sender); an entry means a call engine is active
     * for that opponent.
     */
    private final Map<String, WebRTCEngine> p2pCallConnections = new ConcurrentHashMap<>();
    /**
     * Call state keyed by opponent; an entry can exist before any engine, holding buffered
     * candidates and the offer until an engine attaches it.
     */
    private final Map<String, CallItem> incomingCalls = new ConcurrentHashMap<>();
    private final Account account;


    public P2PController(Account account) {
        this.account = account;
        // The listener subscribes to the messages client's connection events so unlinked outgoing
        // calls are re-linked on reconnect.
        MessageClientListener messageClientListener = new MessageClientListener();
        MessagesClient messageClient = (MessagesClient) this.account.getConnections().getMessagesClient();
        messageClient.register(messageClientListener);
    }

    /**
     * Does nothing unless notification audio is enabled; any previous player is stopped and
     * released first, so at most one tone plays.
     */
    public void playSound() {
        Log.d("playSoundTest", "StaticData.NOTIFICATION_AUDIO: " + StaticData.NOTIFICATION_AUDIO);
        if(StaticData.NOTIFICATION_AUDIO) {
            stopSound();
            holdMp = MediaPlayer.create(SUMApplication.app(), R.raw.phone_oyt);
            holdMp.setLooping(true);
            holdMp.start();
        }
    }

    /**
     * Releases the player and clears the reference, so a second call finds null and does nothing.
     */
    public void stopSound() {
        if (holdMp != null) {
            if (holdMp.isPlaying()) {
                holdMp.stop();
            }
            holdMp.release();
            holdMp = null;
        }
    }

    /**
     * Pausing either an audio or a video call starts the hold tone; the two resume methods stop
     * it.
     */
    @Override
    public void audioPause() {
        Log.d(TAG, "audioPause: ");
        playSound();
    }

    @Override
    public void videoPause() {
        Log.d(TAG, "videoPause: ");
        playSound();
    }

    @Override
    public void audioResume() {
        Log.d(TAG, "audioResume: ");
        stopSound();
    }


    @Override
    public void videoResume() {
        Log.d(TAG, "videoResume: ");
        stopSound();
    }

    @Override
    public void receiveCallCandidate(final String callCandidate, MessageData msgData) {
        final String opponent = msgData.getSender();
        Log.d(TAG, "receiveCallCandidate: " + opponent);
        final Enginable callEngine = p2pCallConnections.get(opponent);

        // Candidates that arrive before the offer are buffered in a non-initiator item whose
        // channel type comes from the message type, so incomingCall and initiateCall later reuse
        // an item that already holds them.
        CallItem callItem = incomingCalls.get(opponent);
        if(callItem != null) {
            callItem.addCandidate(callCandidate);
        } else {
            callItem = new CallItem(false, opponent);
            callItem.addCandidate(callCandidate);
            callItem.setContact(account.getContact(opponent));
            callItem.setChannelType(UtilsEngine.getChannelType(msgData.getType()));
            incomingCalls.put(opponent, callItem);
        }

        // The candidate is stored in the item and is also passed straight to the engine when one
        // exists.
        if (callEngine != null) {
            callEngine.receiveCandidate(callCandidate, opponent);
        }
    }

    @Override
    public void incomingCall(final String offerAnswer, final MessageData msgData) {
        // A null offer/answer is dropped before any state is touched.
        if (offerAnswer == null) return;
        final String opponent = msgData.getSender();
        Log.d(TAG, "[" + account.getLogin() + "] incomingCall: " + offerAnswer + " " + opponent);
        final Enginable callEngine = p2pCallConnections.get(opponent);
        Log.d(TAG, "[callEngine]="+ callEngine);
        if (callEngine != null) {
            Log.d(TAG, "callEngine: " + callEngine);
            // A channel-type mismatch is rejected at once; on a match the initiator/offer check
            // and delivery run on the main looper.
            if (checkInput(callEngine, offerAnswer)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (validateOfferAnswer(callEngine, offerAnswer)) {
                            callEngine.receiveOfferAnswer(offerAnswer, opponent);
                        }
                        else {

                            postUnexpectedMessage();
                            WebRTCEngine.notifyCommunicationBreak(msgData.getSender(), UtilsEngine.getChannelType(offerAnswer));
                        }
                    }
                });
            } else {

                postUnexpectedMessage();
                WebRTCEngine.notifyCommunicationBreak(msgData.getSender(), UtilsEngine.getChannelType(offerAnswer));
            }
        } else {
            Log.d(TAG, "new incoming call (receive offer): " + callEngine);
            // Without an engine only an offer can start a call; an answer from an unknown opponent
            // gets a break notice and a toast.
            if (!UtilsEngine.isOffer(offerAnswer)) {
                WebRTCEngine.notifyCommunicationBreak(msgData.getSender(), UtilsEngine.getChannelType(offerAnswer));
                Log.d(TAG, "postUnexpectedMessage" + offerAnswer);
                postUnexpectedMessage();
            } else {
                Log.d(TAG, "isCurrent check ");
                // An offer to a non-current account makes that account current before its item and
                // screen are set up.
                if(!account.isCurrent()) {
                    account.makeCurrent();
                }
                // An existing item is reused so candidates buffered by receiveCallCandidate stay
                // with the offer.
                CallItem callItem = incomingCalls.get(opponent);
                Log.d(TAG, "get call item " + callItem);
                if (callItem == null) {
                    callItem = new CallItem(false, opponent);
                    callItem.setContact(account.getContact(opponent));
                }
                Log.d(TAG, "setOfferAnswer: " + offerAnswer);
                callItem.setOfferAnswer(offerAnswer);
                incomingCalls.put(opponent, callItem);
                try {
                    Log.d(TAG, "Opponent check: " + check(opponent));
                    Log.d(TAG, "isBusy: " + SUMApplication.app().isBusy());
                    // The offer is refused when the app is already busy or when the caller is
                    // another account on this device; the item is removed so a later initiateCall
                    // cannot replay the offer.
                    if (SUMApplication.app().isBusy() || check(opponent)) {
                        Log.d(TAG, "Sorry " + msgData.getSender() + " is busy with " + opponent);
                        WebRTCEngine.notifyCommunicationBreak(msgData.getSender(), UtilsEngine.getChannelType(offerAnswer));
                        incomingCalls.remove(msgData.getSender());
                    } else if(!callItem.isFast()) {
                            startActivity(offerAnswer, msgData, opponent, callItem);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "exception " + ex);
                }
            }
        }
    }

    /**
     * Builds an unpushed payload from the message and starts the call screen; returns true only
     * for a pushed item.
     */
    private boolean startActivity(String offerAnswer, MessageData msgData, String opponent, CallItem callItem) {
        Payload.Builder payload = new Payload.Builder().notPushed()
                .setReciever(msgData.getReceiver())
                .setSender(msgData.getSender())
                .setRoomid(msgData.getRoomID())
                .setEncrypted(msgData.isEncrypted());
        ChannelType channelType;
        final Intent intent;
        boolean pushed = false;

        // For a pushed item the screen follows the item's stored channel type, and anything other
        // than video gets the accepted audio intent.
        if (callItem.isPushed()) {
            pushed = true;
            if (callItem.getChannelType() == ChannelType.VIDEO_CALL) {
                intent = VideoCall.getInPushedIntent(opponent, P2PController.this.getClass());
            } else {

                intent = AudioCallActivity.getInPushedAcceptedIntent(payload.build(), this.getClass(), false);
            }

            SUMApplication.app().startActivity(intent);
        } else {
            // Otherwise the offer text decides video or audio; group data gets the group audio
            // push type, and the chosen channel type is written back to the item.
            if (UtilsEngine.isOfferAnswerVideo(offerAnswer)) {
                channelType = ChannelType.VIDEO_CALL;
                payload.setType(PushType.VIDEOCALL);
                intent = CallIncomingActivity.getInVideoIntent(msgData, opponent, payload.build());
            } else {
                payload.setType(msgData.isGroupData() ? PushType.GROUPAUDIOCALL : PushType.AUDIOCALL);
                channelType = ChannelType.AUDIO_CALL;
                intent = AudioCallActivity.getInIntent(msgData, opponent, payload.build(), this.getClass());
            }
            callItem.setChannelType(channelType);
            SUMApplication.app().startActivity(intent);
        }
        return pushed;
    }

    /**
     * True when the engine's channel type equals the one derived from the offer/answer text.
     */
    private boolean checkInput(Enginable callEngine, String offerAnswer) {
        return callEngine.getChannelType() == UtilsEngine.getChannelType(offerAnswer);
    }

    /**
     * An initiator must receive an answer and a non-initiator an offer; for example, an initiator
     * engine receiving an offer yields false, which leads to a toast and a break notice.
     */
    private boolean validateOfferAnswer(Enginable callEngine, String offerAnswer) {
        return callEngine.isInitiator() && !UtilsEngine.isOffer(offerAnswer) ||
                !callEngine.isInitiator() && UtilsEngine.isOffer(offerAnswer);
    }

    /**
     * Posts the toast to the main looper, so it can be called from threads without a looper.
     */
    private void postUnexpectedMessage() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SToast.show("Unexpected message!");
            }
        });
    }

    public void removeCall(String opponent) {
        // A null opponent throws here, before the busy flag or any map is touched.
        Log.d(TAG, "removeCall: " + Preconditions.checkNotNull(opponent));
        // Clears the busy flag, drops the engine and item, and stops the hold tone.
        SUMApplication.app().setBusy(false);
        p2pCallConnections.remove(opponent);
        CallItem removedCallItem = incomingCalls.remove(opponent);
        stopSound();
    }

    /**
     * Synchronized so concurrent starts cannot interleave the map updates. The engine is
     * registered and the app is marked busy before any stored offer is replayed.
     */
    public synchronized void initiateCall(WebRTCEngine callEngine) {
        Log.d(TAG, "initiateCall: " + callEngine);
        if (callEngine != null) {
            SUMApplication.app().setBusy(true);
            final String opponent = callEngine.getOpponent();
            p2pCallConnections.put(opponent, callEngine);
            CallItem callItem = incomingCalls.get(opponent);

            Log.d(TAG, "callItem=[" + callItem + "]");
            // A stored offer is replayed only if its item is unfinished; in that case the engine
            // takes over that same item.
            if(callItem != null && !callItem.isFinished() && callItem.getOfferAnswer() != null) {
                callEngine.setCallItem(callItem);


                Log.d(TAG, "receiveOfferAnswer: " + Preconditions.checkNotNull(callItem.getOfferAnswer()) + " " + opponent);
                Log.d(TAG, "validateOfferAnswer: " + validateOfferAnswer(callEngine, callItem.getOfferAnswer()));
                Log.d(TAG, "checkInput: " + checkInput(callEngine, callItem.getOfferAnswer()));
                // Both the initiator/offer rule and the channel match must hold, or the call is
                // broken off with a toast.
                if (validateOfferAnswer(callEngine, callItem.getOfferAnswer()) &&
                        checkInput(callEngine, callItem.getOfferAnswer())) {
                    callEngine.receiveOfferAnswer(callItem.getOfferAnswer(), opponent);
                } else {
                    postUnexpectedMessage();
                    WebRTCEngine.notifyCommunicationBreak(opponent, callEngine.getChannelType());
                }
            } else {
                // With no usable stored offer, a fresh item carrying the engine's initiator flag
                // replaces any stored one, and the engine starts linking.
                Log.d(TAG, "link: callItem=[" + callItem + "], opponent=[" + opponent + "]");
                callItem = new CallItem(callEngine.isInitiator(), opponent);
                incomingCalls.put(opponent, callItem);
                callEngine.setCallItem(callItem);

                callEngine.link();
            }


            // Applies to whichever item was attached in either branch.
            callItem.setChannelType(callEngine.getChannelType());
            callItem.setContact(account.getContact(opponent));
        }
    }

    @Override
    public void remoteCallDisconnect(MessageData msgData) {
        String sender = msgData.getSender();
        Log.d(TAG, "remoteCallDisconnect: " + sender);
        // With an engine the disconnect is handed to it; otherwise a broadcast whose action is the
        // incoming-call activity's class string is sent instead.
        if (p2pCallConnections.get(sender) != null) {
            p2pCallConnections.get(sender).remoteDisconnect();
        } else {
            Intent intent = new Intent(CallIncomingActivity.class.toString());
            SUMApplication.app().sendBroadcast(intent);
        }
        // The end event and the remote-bye broadcast go out in both cases, before the item is
        // removed and the tone stopped.
        eventBus.post(new EndEvent(msgData.getSender()));
        SUMApplication.app().sendBroadcast(RemoteByeListener.getIntent(msgData.getSender()));
        CallItem removedCallItem = incomingCalls.remove(sender);
        stopSound();
    }

    /**
     * True when the opponent is one of this device's accounts, i.e. getAccountNumber is not -1;
     * any exception yields false.
     */
    public boolean check(String opponent) {

        boolean ret = false;
        try {
            if(SUMApplication.app().getAccountManager().getAccountNumber(opponent) != -1) {
                ret = true;

            }
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * A live engine re-sends its signalling; with no engine the sender gets a break notice for the
     * given channel.
     */
    @Override
    public void respawn(MessageData messageData, ChannelType channelType) {
        Log.d(TAG, "respawnSignal: " + messageData + " " + channelType);
        String opponent = messageData.getSender();
        WebRTCEngine engine = p2pCallConnections.get(opponent);

        if (engine != null) {
            Log.d(TAG, "respawnSignal: " + engine);
            engine.respawnSignal();
        } else {
            Log.d(TAG, "update: " + engine);
            WebRTCEngine.notifyCommunicationBreak(messageData.getSender(), channelType);
        }

    }

    @Override
    public void ready(MessageData messageData) {
    }

    @Override
    public void update(MessageData messageData, ChannelType channelType) {
        String opponent = messageData.getSender();
        Log.d(TAG, "update: " + opponent + " " + channelType);
        // An unfinished item means the call is still in progress, so nothing is sent; a missing or
        // finished item triggers a break notice.
        CallItem callItem = incomingCalls.get(opponent);
        if(callItem != null && !callItem.isFinished()) {
            return;
        }
        Log.d(TAG, "update(finished): " + callItem);
        Log.d(TAG, "update(finished): " + opponent + " " + channelType);
        WebRTCEngine.notifyCommunicationBreak(messageData.getSender(), channelType);

    }

    /**
     * Broadcasts the missed-call action and shows a missed-call notification for this account.
     */
    @Override
    public void missedCall(MessageData messageData) {
        Log.d(TAG, "missed call: " + messageData);
        Log.d("MissedAlgorithm", " p2p controller missedCall");
        SUMApplication.app().sendBroadcast(new Intent(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED"));

        NotificationsController.getInstance().showMissedCall(messageData, account);
    }

    public void checkMissed(String receiver, ChannelType channelType) {
        updateCallState(receiver, channelType);
    }

    /**
     * Sends an UPDATE-type data message for the channel to the receiver through this account's
     * messages client.
     */
    public void updateCallState(String receiver, ChannelType channelType) {
        Log.d(TAG, "updateCallState " + receiver + " " + channelType);
        SendDataRequest respawnsignal = new SendDataRequest();
        SendDataRequest sendDataRequest = respawnsignal;
        sendDataRequest.setParameters(SendDataRequest.Struct.RECEIVER, receiver);
        SendData endData = new SendData();

        endData.setType(channelType.UPDATE);
        endData.setOpponent();
        endData.setMy();
        sendDataRequest.setData(endData);
        sendDataRequest.execute(account.getConnections().getMessagesClient());
    }

    /**
     * A missed item is removed and announced by broadcast instead of being attached; an unmissed
     * item is attached to the engine.
     */
    public void attachCallItem(WebRTCEngine webRTCEngine) {
        Log.d(TAG, "attachCallItem webRTC=[" + webRTCEngine + "]");
        CallItem callItem = incomingCalls.get(webRTCEngine.getOpponent());
        Log.d(TAG, "attachCallItem callItem=[" + callItem + "]");
        if (callItem != null && callItem.isMissed()) {
            Log.d(TAG, "attachCallItem remove and miss");
            incomingCalls.remove(webRTCEngine.getOpponent());
            SUMApplication.app().sendBroadcast(new Intent(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED"));
        } else if (callItem != null) {
            webRTCEngine.setCallItem(callItem);
        }
    }

    /**
     * Registers the engine, gives it a fast pushed item and marks the app busy, so later signals
     * for this opponent reach the engine directly.
     */
    public void pushCall(WebRTCEngine callEngine, ChannelType channelType, String opponent) {
        p2pCallConnections.put(opponent, callEngine);
        CallItem pushCall = pushCall(opponent, channelType, true);
        callEngine.setCallItem(pushCall);
        SUMApplication.app().setBusy(true);
        Log.d(TAG, "pushCall=[" + pushCall + "]");
    }

    /**
     * Creates and stores a non-initiator pushed item for the opponent, replacing any stored one.
     */
    public CallItem pushCall(String opponent, ChannelType channelType, boolean isFast) {
        CallItem call = new CallItem(false, opponent);
        call.setPushed(true);
        call.setChannelType(channelType);
        // The call type is set only for audio or video channels; other channel types leave it
        // unset.
        if (channelType == ChannelType.AUDIO_CALL) {
            call.setType(CallType.AUDIO);
        }
        if (channelType == ChannelType.VIDEO_CALL) {
            call.setType(CallType.VIDEO);
        }
        call.setChannelType(channelType);
        call.setContact(account.getContact(opponent));
        call.setFast(isFast);
        incomingCalls.put(opponent, call);
        Log.d(TAG, "pushCall=[" + call + "]");
        return call;
    }

    public boolean hasCall() {
        return isFutureCall;
    }

    /**
     * Sets both this account's flag and the app-wide call payload flag, and always returns true.
     */
    public boolean setHasCall() {
        Log.d("PinConfiguration", "P2PController hasCall received:[" + true + "]");
        SUMApplication.app().setCallPayload(true);
        this.isFutureCall = true;
        return true;
    }

    /**
     * Clears this account's flag first, so the scan only finds other accounts; for example, with
     * two accounts where only the other one has a call, the app flag stays true.
     */
    public void clearCallPayload() {
        this.isFutureCall = false;
        List<Account> accounts = SUMApplication.app().getAccountManager().getAllAccounts();
        for(Account account : accounts) {
            if(account.getP2PController().hasCall()) {
                SUMApplication.app().setCallPayload(true);
                return;
            }
        }
        SUMApplication.app().setCallPayload(false);
    }

    /**
     * Tracks the messages connection through event-bus subscriptions; isConnected ensures the
     * disconnect handler acts once per connection.
     */
    public class MessageClientListener extends ClientEventListner {
        private EventBus eventBus;
        private boolean isConnected;

        /**
         * On login, every initiator engine that is not linked is reinitialised and linked again;
         * an exception stops the loop and is only logged.
         */
        @Subscribe
        public void onConnect(ALTLoginResponse loginResponse) {
            isConnected = true;
            Log.d(TAG, "MessaageClientListner ");
            try {
                for (WebRTCEngine webRTCEngine : p2pCallConnections.values()) {
                    if (webRTCEngine.isInitiator() && !webRTCEngine.isLink()) {
                        webRTCEngine.reinitialization();
                        webRTCEngine.link();
                    }
                }
            } catch (Exception ex) {                Log.d(TAG, "exception: " + ex);            }
        }

        @Subscribe
        public void onDisconnect(WebSocketClient.CloseCode code) {
            // Only the first close after a connect is handled; repeated close events are ignored
            // until the next login.
            if (isConnected) {
                isConnected = false;
                Log.d(TAG, "p2pcontroller event subsciber:  " + code);
                for (WebRTCEngine webRTCEngine : p2pCallConnections.values()) {
                }
            }
        }


        /**
         * Stores the bus and subscribes this listener so its annotated handlers receive login and
         * close events.
         */
        @Override
        public void register(EventBus eventBus) {
            this.eventBus = eventBus;
            eventBus.register(this);
        }
    }
}
