/*
 * Manages one WebRTC peer connection between this device and a single member of a group call. The
 * builder supplies the shared factory, ICE servers, local media stream and PeersManager. The inner
 * observers produce outgoing offers, answers and candidates, send each to the contact as a group
 * signal over the messages client, and record it in a SignalContainer. Incoming signaling enters
 * through offerAnswer and candidate, and link starts negotiation from this side. The initiator
 * flag decides who answers, how an offer collision is resolved, and which side requests a respawn
 * after a drop.
 */
package im.sum.p2p.webrtcengine;

import im.sum.chat.InternetUtils;
import im.sum.chat.Utils;
import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.observers.AbstractObserver;
import im.sum.p2p.observers.AbstractSdpObserver;
import im.sum.p2p.observers.PeerConnectionObserverWrap;
import im.sum.p2p.observers.SdpObserverWrap;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class P2PDirection {

    private static final String TAG = P2PDirection.class.getSimpleName();

    /**
     * True when this side sends the offer. link sets it, and offerAnswer clears it when this side
     * yields to the contact's offer.
     */
    private boolean isInitiator;
    private MediaConstraints mediaConstraints;
    private ChannelType type;
    private PeerConnection peerConnection;
    private PeerConnection.Observer pcObserver;
    private SdpObserver sdpObserver;
    private String contact;
    private final CallListener uiListener;
    private final PeerConnectionFactory factory;
    private final List<PeerConnection.IceServer> iceServers;
    private final MediaStream localMediaStream;
    private GroupData group;
    private PeersManager peerManager;
    private BaseClient messagesClient;
    private Account account;
    private SignalContainer signalContainer = new SignalContainer(InternetUtils
            .isConnectedFast(SUMApplication.app()));

    P2PDirection(P2PDirectionBuilder builder) {
        isInitiator = builder.isInitiator;
        group = builder.peerManager.getGroup();
        peerManager = builder.peerManager;
        contact = builder.contact;
        account = builder.account;
        type = builder.type;
        uiListener = builder.uiListener;
        factory = builder.factory;
        localMediaStream = builder.localMediaStream;
        mediaConstraints = UtilsEngine.createMediaConstraints(type);
        iceServers = builder.iceServers;
        pcObserver = new PCObserverWrapImpl(new PCObserver());
        sdpObserver = new SDPObserverWrapImpl(new SDPObserver());
        // The connection exists as soon as the direction does, and the local stream is attached
        // before any offer or answer is created.
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        peerConnection.addStream(localMediaStream);
        messagesClient = account.getConnections().getMessagesClient();
        Log.d(TAG, "Create directions to " + contact + " in " + group.getRoomName());
    }

    /**
     * Replaces the connection with a fresh one that shares the same observers, constraints and
     * local stream. Used when this side drops its own offer in order to answer the contact's.
     */
    private void reinitialize() {
        Log.d(TAG, "reinitialize " + contact);
        PeerConnection disconectedPeer = peerConnection;
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        peerConnection.addStream(localMediaStream);
        if (disconectedPeer != null) {
            // The stream is removed before dispose because disposing a PeerConnection also
            // releases the local streams still attached to it, and this stream now belongs to the
            // new connection too.
            disconectedPeer.removeStream(localMediaStream);
            disconectedPeer.dispose();
        }
    }

    public String getContact() {
        return contact;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public void setInitiator(boolean isInitiator) {
        this.isInitiator = isInitiator;
    }


    public void offerAnswer(String json) {
        try {
            Log.d(TAG, isInitiator ? "need answer" : "need offer");
            Log.d(TAG, UtilsEngine.isOffer(json) ? "offer" : "answer");
            Log.d(TAG, contact + " offerAnswer: " + json);
            JSONObject remoteJSON = JSONUtiles.unescapeJSON(json);
            SessionDescription remoteSDP = UtilsEngine.newSessionDescription(remoteJSON);
            // Offer collision: both sides sent offers. If the PeersManager is not the call's
            // initiator, this side rebuilds its connection, becomes the answerer and applies the
            // contact's offer; onSetSuccess then creates the answer. If the manager is the
            // initiator, the incoming offer is dropped and the contact is left to answer ours.
            if (isInitiator && UtilsEngine.isOffer(json)) {
                if (!peerManager.isInitiator()) {
                    reinitialize();
                    isInitiator = false;
                    peerConnection.setRemoteDescription(sdpObserver, remoteSDP);
                } else {
                    Log.d(TAG, "ignored case " + contact);
                }
            } else {
                // Handles both an answer to our own offer and an offer received while answering.
                // Either way, the next step happens in SDPObserver.onSetSuccess.
                peerConnection.setRemoteDescription(sdpObserver, remoteSDP);
            }
            Log.d(TAG, contact + " offerAnswer success: ");
        } catch (Throwable t) {
            // Parse and set errors are only logged; the caller sees no failure.
            Log.d(TAG, "offerAnswer exception:" + Utils.fullStackTrace(t));
        }
    }



    public void candidate(String candidateString) {
        try {
            Log.d(TAG, contact + " candidate");
            JSONObject candidateJSON = JSONUtiles.unescapeJSON(candidateString);
            IceCandidate iceCandidate = UtilsEngine.newIceCandidate(candidateJSON);
            // Applied straight to the current connection. Candidates buffered in GroupCallItem are
            // added later, from onSetSuccess.
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            Log.d(TAG, "offerAnswer exception:" + Utils.fullStackTrace(e));
        }
    }

    public void link() {
        Log.d(TAG, "link " + contact);
        isInitiator = true;
        // Asynchronous: the offer arrives in SDPObserver.onCreateSuccess later, so the log below
        // only means the request was issued.
        peerConnection.createOffer(sdpObserver, mediaConstraints);
        Log.d(TAG, "createOffer(link) success: " + contact);
    }

    @Override
    public String toString() {
        return Utils.toJsonHelper(this)
                .add("isInitiator", isInitiator)
                .add("contact", contact)
                .add("type", type)
                .add("peerConnection", peerConnection)
                .add("group", group)
                .toString();
    }

    /**
     * Leaves the connection field null. The SDP observer callbacks check for this and return;
     * isConnected, candidate and link need the connection, so they are meant for use before this
     * call.
     */
    public void remoteDisconnect() {
        if (peerConnection != null) {
            peerConnection.removeStream(localMediaStream);
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    public boolean isConnected() {
        // Only CONNECTED counts here; COMPLETED returns false.
        return (peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
    }

    public void respawnSignal(MessageData messageData) {
        // The message data is not consulted. The container receives the messages client, and it is
        // the object to which every sent offer, answer and candidate signal was added.
        signalContainer.respawn(messagesClient);
    }

    private class PCObserverWrapImpl extends PeerConnectionObserverWrap {

        public PCObserverWrapImpl(PeerConnection.Observer observer) {
            super(observer);
        }

        @Override
        public void onError(Throwable t) {
            Log.d(TAG, "PCObserver onError:" + Utils.fullStackTrace(t));
            uiListener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    SToast.showFast("Something wrong: " + Utils.fullStackTrace(t));
                }
            });
        }
    }

    private class SDPObserverWrapImpl extends SdpObserverWrap {

        public SDPObserverWrapImpl(SdpObserver observer) {
            super(observer);
        }

        @Override
        public void onError(Throwable t) {
            Log.d(TAG, "PCObserver onError:" + Utils.fullStackTrace(t));
            uiListener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    SToast.showFast("Something wrong: " + Utils.fullStackTrace(t));
                }
            });
        }
    }

    private class PCObserver extends AbstractObserver {

        /**
         * Set when a respawn request goes out and cleared on CONNECTED, so repeated DISCONNECTED
         * or FAILED reports send only one request per outage.
         */
        private boolean isReconnecting;

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.d(TAG, contact + " onIceCandidate");
            Signal signal = Signal.newCandidate()
                    .isGroup(true)
                    .iceCandidate(iceCandidate)
                    .users(contact)
                    .group(group)
                    .type(type.CANDIDATE)
                    .build();
            // Each local candidate is sent to the contact as soon as ICE produces it, not batched.
            // It is then added to the container that respawnSignal uses.
            signal.execute(messagesClient);
            signalContainer.addCandidate(signal);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "onAddStream " + contact);
            uiListener.onAddRemoteStreamUIThread(mediaStream);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d(TAG, "state " + iceConnectionState);
            GroupCallItem groupCallEngine = peerManager.getCallItem();
            if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED
                    || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {

                // COMPLETED passes the outer test but does nothing here. The start-call
                // notifications and startCall fire on each report of CONNECTED.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    Log.d(TAG, "CONNECTED WITH " + contact);
                    isReconnecting = false;
                    uiListener.onStartCallUIThread();
                    uiListener.onUIReady(contact);
                    groupCallEngine.startCall();
                }
            } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED
                    || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                // only the answering side asks the initiator to respawn the connection
                if (!isInitiator && !isReconnecting) {
                    isReconnecting = true;
                    SendDataRequest data = SendDataRequest.newRespawnSignal(contact, type);
                    data.execute(messagesClient);
                    // Only the answering side marks the group call as ended here. The break
                    // notification below fires for both sides on every DISCONNECTED or FAILED
                    // report.
                    groupCallEngine.endCall();
                }
                Log.d(TAG, "onBreakCommunicationUIThread: " + isInitiator);
                uiListener.onBreakCommunicationUIThread();
            } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange: " + b);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, "onRemoveStream");
            // Both hooks run on the observer's calling thread; they are not posted to the UI
            // thread.
            uiListener.onRemoveRemoteStream(mediaStream);
            uiListener.onRemoveLocalStream(localMediaStream);
        }
    }

    private class SDPObserver extends AbstractSdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            Log.d(TAG, "onCreateSuccess " + contact + " " + sdp.type);
            // The description is rewritten by confSDP first, so the local description and the sent
            // signal carry the same modified SDP.
            sdp = new SessionDescription(sdp.type, UtilsEngine.confSDP(sdp.description));
            // Read once so that the null check and the calls below use the same connection, even
            // if remoteDisconnect clears the field meanwhile.
            PeerConnection connection = peerConnection;
            if (connection == null) return;
            // Passes this unwrapped observer, so a failed set lands in onSetFailure below and is
            // only logged, with no toast from the wrapper.
            connection.setLocalDescription(this, sdp);
            Signal offerAnswer = Signal.newOfferAnswer().isGroup(true)
                    .sessionDescription(sdp)
                    .users(contact)
                    .type(type)
                    .group(group)
                    .build();
            // Recorded before being sent, and sent without waiting for setLocalDescription to
            // finish.
            signalContainer.addOfferAnswer(offerAnswer);
            offerAnswer.execute(messagesClient);
        }

        @Override
        public void onSetSuccess() {
            GroupCallItem groupCallEngine = peerManager.getCallItem();
            Log.d(TAG, "onSetSuccess " + contact + " callItem: " + groupCallEngine);

            if (peerConnection == null) return;
            // onSetSuccess runs after both the local set and the remote set. On the initiator,
            // setting its own offer leaves the remote description null, so nothing happens; once
            // the answer is set, candidates buffered for this contact are drained. On the
            // answerer, setting the remote offer leaves the local description null, so an answer
            // is created. That answer returns here through onCreateSuccess with both descriptions
            // set, and the buffered candidates are then drained.
            if (isInitiator) {
                if (peerConnection.getRemoteDescription() != null && groupCallEngine != null) {
                    Log.d(TAG, "onSetSuccess 1");
                    groupCallEngine.drainAllCandidates(P2PDirection.this);
                }
            } else {
                if (peerConnection.getLocalDescription() != null) {
                    if (groupCallEngine != null) {
                        Log.d(TAG, "onSetSuccess 2");
                        groupCallEngine.drainAllCandidates(P2PDirection.this);
                    }
                } else {
                    peerConnection.createAnswer(this, mediaConstraints);
                }
            }
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "onSetFailure: " + s);
        }
    }
}
