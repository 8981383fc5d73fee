/*
 * Routes group-call signals by room ID. Offers and candidates are buffered in GroupCallItem
 * records until an engine for the room is registered through initiateCall or pushCall; after that,
 * signals are also handed straight to the engine. initiateCall either attaches a pending
 * unfinished record and drains its offers, or links the engine and creates an outgoing record.
 * initiateCall sets the application busy flag and removeCall clears it. When the messages client
 * reports a login response, initiating engines that are not linked are reinitialized and relinked.
 */
package im.sum.p2p.controllers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.connections.MessagesClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.Payload;
import im.sum.p2p.CallItem;
import im.sum.p2p.P2PUtiles;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.GroupCallItem;
import im.sum.p2p.webrtcengine.PeersManager;
import im.sum.p2p.webrtcengine.Signal;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.CallIncomingActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Group call controller keyed by room ID. p2pCallConnections holds the active engines and
 * incomingCalls holds the call records. Both are concurrent maps, since signals and call set-up
 * reach them from different threads.
 */
public class GroupP2PController implements AbstractP2PController {
    /**
     * Built with Class.toString, so the tag includes the "class " prefix.
     */
    public static String TAG = GroupP2PController.class.toString();
    private final Map<String, PeersManager> p2pCallConnections = new ConcurrentHashMap<>();
    private final Map<String, GroupCallItem> incomingCalls = new ConcurrentHashMap<>();
    private final Account account;
    private MessageClientListener messageClientListener;

    /**
     * Registers the listener on the account's messages client; the cast requires that client to be
     * a MessagesClient.
     */
    public GroupP2PController(Account account) {
        this.account = account;
        messageClientListener = new MessageClientListener();
        MessagesClient messageClient = (MessagesClient) this.account.getConnections().getMessagesClient();
        messageClient.register(messageClientListener);
    }

    @Override
    public void receiveCallCandidate(String signal, MessageData messageData) {
        // Only the literal {} is skipped, so a null signal still goes through.
        if (!P2PUtiles.isEmpty(signal)) {
            String groupID = messageData.getRoomID();

            PeersManager callEngine = p2pCallConnections.get(groupID);
            GroupCallItem callItem = incomingCalls.get(groupID);

            if (callItem != null) {
                Log.d(TAG, "receiveCallCandidate exsist: " + groupID + " " + messageData.getSender());
                callItem.addCandidate(signal, messageData.getSender());
            } else {
                Log.d(TAG, "receiveCallCandidate new: " + groupID + " " + messageData.getSender());

                callItem = new GroupCallItem(false, groupID, account.getGroup(groupID));
                callItem.setCallInitiator(messageData.getSender());
                callItem.addCandidate(signal, messageData.getSender());
                callItem.setContact(account.getContact(groupID));
                incomingCalls.put(groupID, callItem);
            }

            // An existing engine also gets the candidate directly, in addition to the copy stored
            // in the record.
            if (callEngine != null) {
                callEngine.receiveCandidate(signal, messageData.getSender());
            }
        }
    }

    @Override
    public void incomingCall(String signal, final MessageData messageData) {
        String groupID = messageData.getRoomID();
        if (!P2PUtiles.isEmpty(signal)) {
            final GroupCallItem callItem = createCallItem(signal, messageData, groupID);

            Log.d(TAG, "incomingCall: " + signal + " " + groupID);
            final PeersManager callEngine = p2pCallConnections.get(groupID);

            Log.d(TAG, "incomingCall: " + callEngine);
            if (callEngine != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                final String finalSignal = signal;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callEngine.receiveOfferAnswer(finalSignal, messageData.getSender());
                    }
                });
            } else {
                // Makes this account current and sets the room as current opponent before deciding
                // whether to ring.
                if (!account.isCurrent()) {
                    account.makeCurrent();
                }
                if (account != null) {
                    account.getOpponents().setCurrentOpponent(groupID);
                    try {
                        Log.d(TAG, "isBusy check: " + check(groupID));
                        // Drops the record when the app is already in a call, or when check maps
                        // the room ID to a local account number.
                        if (SUMApplication.app().isBusy() || check(groupID)) {
                            Log.d(P2PController.TAG, "isBusy check: " + check(groupID));
                            incomingCalls.remove(groupID);
                        } else {
                            // Fast records, such as those created by pushCall, do not open a call
                            // screen here.
                            if (!callItem.isFast()) {
                                Opponents.setOpponent(groupID);
                                Intent intent;
                                Log.d(TAG, "channelType: " + callItem.isPushed());
                                if (callItem.getChannelType() == ChannelType.VIDEO_CALL) {
                                    intent = new Intent(SUMApplication.app(), VideoCall.class);
                                } else {
                                    intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
                                }

                                Payload payload = new Payload.Builder()
                                        .setEncrypted(false)
                                        .setReciever(account.getLogin())
                                        .setRoomid(groupID)
                                        .setSender(messageData.getSender())
                                        .build();

                                // The activity is started from the application context, so Android
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("USER_LOGIN", groupID);
                                intent.putExtra("GROUP_ROOM_ID", groupID);
                                intent.putExtra("PAYLOAD", payload);
                                intent.putExtra("PUSH_CALL", false);
                                SUMApplication.app().startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception " + e);
                    }
                }
            }
        }
    }

    /**
     * Connects an engine to the record already stored for its room; it does nothing when no record
     * exists.
     */
    public void attachCallItme(PeersManager callEngine) {
        GroupCallItem callItem = incomingCalls.get(callEngine.getGroupID());
        if (callItem != null) {
            callEngine.setCallItem(callItem);
        }
    }

    @Override
    public void audioPause() {
        Log.d(TAG, "audioPause: ");
    }

    @Override
    public void videoPause() {
        Log.d(TAG, "videoPause: ");
    }

    @Override
    public void audioResume() {
        Log.d(TAG, "audioResume: ");
    }

    @Override
    public void videoResume() {
        Log.d(TAG, "videoResume: ");
    }

    public void checkMissed(String login, ChannelType channelType) {
        updateCallState(login, channelType);
    }

    /**
     * Reuses an existing record, which may already hold early candidates, and otherwise creates an
     * incoming one. In both cases it stores the offer keyed by sender and puts the record back in
     * the map.
     */
    private GroupCallItem createCallItem(String signal, MessageData messageData, String groupID) {
        GroupCallItem callItem = incomingCalls.get(groupID);
        if (callItem == null) {
            callItem = new GroupCallItem(false, groupID, account.getGroup(groupID));
            callItem.setCallInitiator(messageData.getSender());
            callItem.setContact(account.getContact(groupID));
        }

        callItem.setSender(messageData.getSender());
        callItem.addOfferAnswer(messageData.getSender(), signal);
        incomingCalls.put(groupID, callItem);
        return callItem;
    }

    /**
     * Clears the busy flag even when the room has no entry, then drops both the engine and the
     * record.
     */
    public void removeCall(String opponent) {
        Log.d(TAG, "removeCall: " + opponent);

        SUMApplication.app().setBusy(false);

        p2pCallConnections.remove(opponent);
        CallItem callItem = incomingCalls.remove(opponent);
    }

    /**
     * A null engine is ignored. A pending unfinished record means the call is being answered, so
     * the record is attached and its buffered offers are drained into the engine. Otherwise the
     * engine links and a new outgoing record names this account as initiator, replacing any
     * finished record.
     */
    public void initiateCall(PeersManager callEngine) {
        Log.d(TAG, "initiateCall: " + callEngine);
        if (callEngine != null) {
            SUMApplication.app().setBusy(true);
            String groupID = callEngine.getGroupID();
            Log.d(TAG, "callEngine. groupID " + groupID);
            p2pCallConnections.put(groupID, callEngine);
            GroupCallItem pushedCall = incomingCalls.get(groupID);
            if (pushedCall != null && !pushedCall.isFinished()) {
                callEngine.setCallItem(pushedCall);
                pushedCall.drainOfferAnswers(callEngine);
            } else {
                callEngine.link();
                GroupCallItem callItem = new GroupCallItem(true, groupID, account.getGroup(groupID));
                callItem.setCallInitiator(account.getLogin());
                incomingCalls.put(groupID, callItem);
                callEngine.setCallItem(callItem);
            }
            // Both branches above have stored a record for the room, so the channel type and
            // contact are set on whichever one is now in the map.
            CallItem callItem = incomingCalls.get(groupID);
            callItem.setChannelType(callEngine.getChannelType());
            callItem.setContact(account.getContact(groupID));

        }
    }

    @Override
    public void remoteCallDisconnect(MessageData signal) {
        String groupID = signal.getRoomID();
        Log.d(TAG, "remoteCallDisconnect: " + groupID + " sender: " + signal.getSender());
        if (p2pCallConnections.get(groupID) != null) {
            p2pCallConnections.get(groupID).remoteDisconnect(signal.getSender());
        }else {
            Intent intent = new Intent(CallIncomingActivity.class.toString());
            SUMApplication.app().sendBroadcast(intent);
        }
        eventBus.post(new EndEvent(signal.getSender()));
        CallItem callItem = incomingCalls.remove(groupID);
    }

    /**
     * Returns true when the account manager gives the ID a number other than -1; any exception
     * counts as false.
     */
    public boolean check(String sender) {
        try {
            int account = SUMApplication.app().getAccountManager().getAccountNumber(sender);
            return account != -1;
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public void respawn(MessageData signal, ChannelType channelType) {
        String sender = signal.getRoomID();
        PeersManager callEngine = p2pCallConnections.get(sender);
        if (callEngine != null) {
            Log.d(TAG, "respawnSignal: " + callEngine);
            callEngine.respawnSignal(signal);
        } else {
            SendDataRequest sendDataRequest = new SendDataRequest();
            sendDataRequest.setParameters(SendDataRequest.Struct.RECEIVER, sender);

            SendData sendData = new SendData();
            sendData.setType(channelType.UPDATE);
            sendData.setOpponent();
            sendData.setMy();
            sendDataRequest.setData(sendData);


            sendDataRequest.execute(account.getConnections().getMessagesClient());
        }
    }

    @Override
    public void ready(MessageData signal) {
        String sender = signal.getRoomID();
        PeersManager callEngine = p2pCallConnections.get(sender);
    }

    @Override
    public void missedCall(MessageData signal) {
    }

    /**
     * Registers the engine and a pushed, fast incoming record before any signal arrives,
     * overwriting any existing record. Because the engine is now registered, later offers for the
     * room go to it on the main thread.
     */
    public GroupCallItem pushCall(PeersManager callEngine, ChannelType channelType, GroupData data) {
        GroupCallItem callItem = new GroupCallItem(false, data.getRoomID(), account.getGroup(data.getRoomID()));
        callItem.setPushed(true);
        callItem.setChannelType(channelType);
        callItem.setFast(true);
        p2pCallConnections.put(data.getRoomID(), callEngine);
        incomingCalls.put(data.getRoomID(), callItem);
        return callItem;
    }

    /**
     * Sends a bye when no unfinished record is stored for the room.
     */
    @Override
    public void update(MessageData signal, ChannelType channelType) {
        String sender = signal.getSender();
        Log.d(TAG, "update: " + sender + " " + channelType);
        CallItem callItem = incomingCalls.get(signal.getRoomID());
        // A missing record and a finished one are treated alike, as no call in progress for this
        // room.
        if (callItem == null || callItem.isFinished()) {
            Signal bye = Signal
                    .newBye()
                    .isGroup(true)
                    .group(account.getGroup(signal.getRoomID()))
                    .type(channelType)
                    .build();

            bye.execute(account.getConnections().getMessagesClient());
        }
    }

    /**
     * Sends a group update signal of the given channel type for the room, without checking stored
     * records.
     */
    public void updateCallState(String group, ChannelType channelType) {
        Log.d(TAG, "updateCallState " + group + " " + channelType);
        Signal bye = Signal
                .newUpdate()
                .isGroup(true)
                .group(account.getGroup(group))
                .type(channelType)
                .build();

        bye.execute(account.getConnections().getMessagesClient());
    }

    /**
     * On each ALTLoginResponse from the messages client, every engine that initiated its call and
     * is not linked is reinitialized before being linked again. Engines that answered a call are
     * left unchanged.
     */
    public class MessageClientListener extends AbstractP2PController.ClientEventListner {
        @Subscribe public void onEvent(ALTLoginResponse event) {
            Log.d(TAG, "MessaageClientListner ");
            for (PeersManager engine: p2pCallConnections.values()) {
                if (engine.isInitiator() && !engine.isLink()) {
                    engine.reinitialization();
                    engine.link();
                }
            }
        }
    }
}
