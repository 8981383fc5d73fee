/*
 * Runs one WebRTC audio or video call with a single opponent. It builds a PeerConnection, attaches
 * a local media stream, and exchanges offer/answer SDP and ICE candidates as signals sent through
 * the account's messages client. The initiator calls link() to create an offer. The SDP observer
 * sets each created description locally and sends it, while receiveOfferAnswer applies the
 * opponent's description; onSetSuccess then creates the answer or drains candidates buffered in
 * the CallItem. The PeerConnection observer sends local IPv4 candidates, maps ICE state changes to
 * P2PState, notifies the listener and the opponent, and on a break lets the non-initiator rebuild
 * and ask for a respawn.
 */
package im.sum.p2p.webrtcengine;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.InternetUtils;
import im.sum.chat.Utils;
import im.sum.connections.MessagesClient;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.DebuggerConfiguration;
import im.sum.event.EventController;
import im.sum.p2p.CallItem;
import im.sum.p2p.Enginable;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.engine.P2PState;
import im.sum.p2p.observers.PeerConnectionObserverWrap;
import im.sum.p2p.observers.SdpObserverWrap;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.ipv4validator;
import im.sum.viewer.SToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCEngine implements Enginable {
    private final static String TAG = WebRTCEngine.class.getSimpleName();
    private static String GOOGLE_SERVERADRESS = "stun:stun.l.google.com:19302";

    private final List<PeerConnection.IceServer> iceServers;

    /**
     * A single-element flag read and set inside dispose, so that the bye signal and the teardown
     * run at most once.
     */
    private final Boolean[] quit = new Boolean[]{false};

    private boolean isInitiator = false;
    private boolean isLogEnabled;
    /**
     * Becomes true on the first successful description set and decides whether incoming candidates
     * are applied directly or stored in the CallItem; reinitialization resets it to false.
     */
    private boolean isOfferAnswer;
    /**
     * Counts every locally gathered candidate, including those filtered out before sending; used
     * only in logging and reset on reinitialization or on a disconnect or failure.
     */
    private int candidateCount;

    private ChannelType channelType;

    private String label;

    private CallItem callItem;

    private Queue<AbstractJMessage> candidateChain;

    /**
     * Keeps a record of each offer/answer and candidate signal before it is sent; built with the
     * connectivity result taken at construction.
     */
    private final SignalContainer signalContainer;

    private String opponent;

    private MediaStream localMediaStream;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private SdpObserver sdpObserver;
    private PeerConnection.Observer pcObserver;
    private VideoCapturer videoCapturer;
    private CallListener listener;
    private MessagesClient messagesClient;
    private AudioSource audioSources;
    private VideoSource videoSources;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private MediaConstraints mediaConstraints;
    /**
     * Coarse call state: WAITING after init, INITIALIZING during negotiation, UP once ICE
     * connects, DOWN after a break, close or dispose.
     */
    private P2PState state;

    /**
     * Order matters here: iceServers and channelType must be filled before initPeerConnection,
     * because both feed createPeerConnection and the media constraints. setListener must come
     * after it, because it builds the local stream and adds it to the new peerConnection.
     */
    public WebRTCEngine(Account account, String opponent, final ChannelType channelType, CallListener listener) {
        this.candidateCount = 0;
        this.label = String.valueOf(System.currentTimeMillis());
        this.iceServers = new ArrayList<>();
        this.candidateChain = new ConcurrentLinkedQueue<>();
        this.account = account;
        signalContainer = new SignalContainer(InternetUtils.isConnectedFast(SUMApplication.app()));
        messagesClient = (MessagesClient) account.getConnections().getMessagesClient();
        // Fills iceServers from the account and its current node; initPeerConnection and
        // reinitialization reuse this same list.
        UtilsEngine.addIceServer(account, iceServers, account.getCurrentNode());
        this.opponent = opponent;
        this.channelType = channelType;
        initPeerConnection();
        setListener(listener);
        Log.d(getClass().getSimpleName(), TAG);
        if (isLogEnabled)
            EventController.e(DebugArg.newBuilder()
                    .type(DebugType.WBRTC)
                    .additional("init call: " + account.getLogin() + " opp: " + opponent)
                    .build());
    }

    /**
     * Sends the channel type's PAUSE signal to the opponent; the callback only logs the response.
     */
    public void sendHoldCallMessage() {
        SendDataRequest holdCall = SendDataRequest.genericSignal(getOpponent(), getChannelType().PAUSE);
        holdCall.setCallBack(new AbstractInvoker() {
            @Override
            public void onSuccess(AbstractJMessage response) {
                Log.d("holdCall", "onSuccess: " + response);
            }
        });
        holdCall.execute(account.getConnections().getMessagesClient());
    }

    /**
     * Counterpart of sendHoldCallMessage, sending the channel type's RESUME signal.
     */
    public void sendResumeCallMessage() {
        SendDataRequest resumeCall = SendDataRequest.genericSignal(getOpponent(), getChannelType().RESUME);
        resumeCall.setCallBack(new AbstractInvoker() {
            @Override
            public void onSuccess(AbstractJMessage response) {
                Log.d("holdCall", "onSuccess: " + response);
            }
        });
        resumeCall.execute(account.getConnections().getMessagesClient());
    }

    private Account account;

    /**
     * Static, so it sends with the current account from the account manager rather than an
     * engine's own account. A null type falls back to the literal audio bye signal name.
     */
    public static void notifyCommunicationBreak(String opponentLogin, ChannelType type) {
        String bye = type != null ? type.BYE : "audiocallbye";
        Log.d(TAG, "channel type: " + type + " bye: " + bye);
        SendDataRequest byeSignaling = SendDataRequest.genericSignal(opponentLogin, bye);
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        byeSignaling.execute(account.getConnections().getMessagesClient());
    }

    /**
     * Creates the factory that createLocalMediaStream and reinitialization later depend on. Both
     * observers are wrapped so their errors reach the onError handlers; this sets state to
     * WAITING.
     */
    private synchronized void initPeerConnection() {
        factory = new PeerConnectionFactory();
        sdpObserver = new SDPObserverWrapImpl(new SDPObserver());
        pcObserver = new PCObserverWrapImpl(new PCObserver());
        mediaConstraints = UtilsEngine.createMediaConstraints(channelType);
        state = P2PState.WAITING;
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        Log.d(TAG, "initPeerConnection success: " + peerConnection);

    }

    /**
     * Runs once: a non-null localMediaStream makes any later call a no-op. A video track is added
     * only for VIDEO_CALL, and the listener receives it before it joins the stream. The audio
     * track is added for every channel type.
     */
    private void createLocalMediaStream() {
        if (localMediaStream == null) {
            localMediaStream = factory.createLocalMediaStream("ARDAMS");
            if (channelType == ChannelType.VIDEO_CALL && videoCapturer == null) {
                videoCapturer = UtilsEngine.getVideoCapture();
                MediaConstraints videoConstraints = UtilsEngine.createVideoConstraints();
                videoSources = factory.createVideoSource(videoCapturer, videoConstraints);
                localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSources);
                if (listener != null) {
                    listener.onLocalStream(localVideoTrack);
                }
                localMediaStream.addTrack(localVideoTrack);
            }

            MediaConstraints constraints = UtilsEngine.createAudioConstraints();
            // The three mandatory processing flags are appended to whatever constraints
            // UtilsEngine returns before the audio source is created from them.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioSources = factory.createAudioSource(constraints);
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSources);
            localMediaStream.addTrack(localAudioTrack);
            peerConnection.addStream(localMediaStream);
            Log.d(TAG, "createLocalMediaStream success: ");
        }
    }

    /**
     * Applies the received offer or answer SDP as the remote description of the PeerConnection.
     */
    @Override
    public void receiveOfferAnswer(String offerAnswer, String peerId) {
        try {
            Log.d(getClass().getSimpleName(), "offerAnswer: " + offerAnswer);
            // State moves to INITIALIZING before parsing, so it changes even when parsing fails;
            // any throwable is caught and only logged.
            state = P2PState.INITIALIZING;
            JSONObject json = JSONUtiles.unescapeJSON(offerAnswer);
            SessionDescription sdp = UtilsEngine.newSessionDescription(json);
            // Completion is reported asynchronously to sdpObserver, whose onSetSuccess either
            // creates the answer or drains stored candidates.
            peerConnection.setRemoteDescription(sdpObserver, sdp);
            Log.d(TAG, "offerAnswer success: ");
        } catch (Throwable ignored) {
            Log.d(getClass().getSimpleName(), "offerAnswer exception:" + Utils.fullStackTrace(ignored));
        }
    }

    @Override
    public void receiveCandidate(String jCandidate, String peerId) {
        // A parse failure, or a failure while storing, is logged and that candidate is dropped.
        try {
            JSONObject json = JSONUtiles.unescapeJSON(jCandidate);
            IceCandidate candidate = UtilsEngine.newIceCandidate(json);
            // Before any description has been set, candidates cannot be applied, so the raw JSON
            // string is saved in the CallItem and later drained back through this engine.
            if (isOfferAnswer) {
                Log.d(TAG, "addCallItem candidate");
                peerConnection.addIceCandidate(candidate);
            } else {
                Log.d(TAG, "save candidate");
                callItem.addCandidate(jCandidate);
            }
        } catch (Exception ignored) {
            Log.d(TAG, "receiveCandidate: " + Utils.fullStackTrace(ignored));
        }
    }

    /**
     * Marks this side as the initiator and creates an offer; the created SDP is sent
     * to the opponent from the SDP observer.
     */
    public void link() {
        Log.d(getClass().getSimpleName(), "link");
        state = P2PState.INITIALIZING;
        isInitiator = true;
        // The result arrives in SDPObserver.onCreateSuccess, which sets the offer locally and
        // sends it.
        peerConnection.createOffer(sdpObserver, mediaConstraints);
        Log.d(TAG, "createOffer(link) success: ");
    }

    public boolean isLink() {
        // Only CONNECTED counts as linked; COMPLETED and every other ICE state return false.
        return peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
    }

    @Override
    public ChannelType getChannelType() {
        return channelType;
    }

    @Override
    public boolean isInitiator() {
        return isInitiator;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
        // Setting the listener also builds the local stream the first time, so a listener set
        // later does not trigger a second build.
        createLocalMediaStream();
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    private void disposePeerConnection() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    private void disposeVideoSource() {
        if (videoSources != null) {
            videoSources.dispose();
            videoSources = null;
        }
    }

    private void disposeFactory() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    private void disposeAudioSources() {
        if (audioSources != null) {
            audioSources.dispose();
            audioSources = null;
        }
    }

    public void dispose(boolean isLocalDispose) {
        // State becomes DOWN on every call, even a repeated one that returns early below.
        state = P2PState.DOWN;
        // The bye and the teardown run once; later calls return here.
        synchronized (quit[0]) {
            if (quit[0]) {
                return;
            }
            quit[0] = true;
            // Only a locally started dispose sends the bye; a remote-initiated one skips it. The
            // peer connection is disposed before the sources and factory it was built from.
            if (isLocalDispose) {
                notifyCommunicationBreak(opponent, channelType);
            }
            disposePeerConnection();
            disposeAudioSources();
            disposeVideoSource();
            disposeFactory();
            disposeCapturers();
            listener = null;
        }
        // Reached only by the first call, since later calls return inside the block.
        EventController.e(DebuggerConfiguration.newConfiguration());
    }

    private void disposeCapturers() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }

    /**
     * Does not tear anything down itself; it hands the break to the listener with false, which
     * matches dispose's non-local mode.
     */
    public void remoteDisconnect() {
        if (listener != null) {
            listener.onDispose(false);
        }
    }

    public CallItem getCallItem() {
        return callItem;
    }

    public void setCallItem(CallItem callItem) {
        Log.d(TAG, "setCallItem callItem=[" + callItem + "]");
        this.callItem = callItem;
    }

    /**
     * Rebuilds the connection and then creates a fresh offer, which makes this side the initiator
     * from here on.
     */
    public void respawnSignal() {
        Log.d(TAG, "respawnSignal: " + isInitiator);

        reinitialization();
        link();
    }

    /**
     * Stored candidates are cleared and isOfferAnswer is reset, so candidates for the new
     * negotiation are buffered again. The new connection is created and given the local stream
     * before the old one drops the stream and is disposed. callItem and factory must be non-null
     * here.
     */
    public synchronized void reinitialization() {
        Log.d(TAG, "reinitialize ");
        callItem.clearCandidates();
        candidateChain.clear();
        isOfferAnswer = false;
        candidateCount = 0;
        PeerConnection disconnectedPeer = peerConnection;
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        peerConnection.addStream(localMediaStream);
        if (disconnectedPeer != null) {
            disconnectedPeer.removeStream(localMediaStream);
            disconnectedPeer.dispose();
        }
    }

    /**
     * Mutes or unmutes the microphone track; before the local stream exists this does nothing.
     */
    public void setEnableLocalAudioTrack(boolean isEnabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(isEnabled);
        }
    }

    /**
     * Receives errors routed by the wrapper and logs them, posts a debug event, and shows a toast
     * on the UI thread through the listener, which must be set at that point.
     */
    private class SDPObserverWrapImpl extends SdpObserverWrap {

        public SDPObserverWrapImpl(SdpObserver observer) {
            super(observer);
        }

        @Override
        public void onError(final Throwable e) {
            Log.d(TAG, "PCObserver onError:" + Utils.fullStackTrace(e));
            EventController.e(DebugArg.newBuilder()
                    .type(DebugType.WBRTC)
                    .additional("SDPObserverWrapImpl onError")
                    .exception(e)
                    .build());
            listener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    SToast.showFast("Something wrong: " + Utils.fullStackTrace(e));
                }
            });
        }
    }

    /**
     * A single instance serves both create and set callbacks; onCreateSuccess passes itself to
     * setLocalDescription, so the completion of that set also lands in onSetSuccess.
     */
    private class SDPObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            Log.d(TAG, "onCreateSuccess " + String.valueOf(listener));
            Log.d(TAG, "onCreateSuccess " + opponent + " " + origSdp.type);
            // The description is rewritten by UtilsEngine.confSDP, and that same rewritten SDP is
            // both set locally and sent, so the local side and the opponent hold identical text.
            final SessionDescription sdp = new SessionDescription(origSdp.type, UtilsEngine.confSDP(origSdp.description));

            peerConnection.setLocalDescription(this, sdp);
            Signal signalOfferAnswer = Signal.newOfferAnswer().
                    sessionDescription(sdp).
                    users(opponent).
                    type(channelType).
                    build();
            signalContainer.addOfferAnswer(signalOfferAnswer);
            signalOfferAnswer.execute(messagesClient);
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onCreateSuccess: " + origSdp)
                        .build());
        }

        /**
         * Runs after each local or remote description is set. Initiator: after its own offer is
         * set the remote description is still null, so nothing happens; after the answer is
         * applied it drains stored candidates. Non-initiator: after the remote offer is set the
         * local description is null, so it creates an answer; after that answer is set it drains.
         */
        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess " + String.valueOf(listener));
            // From this first success onward, receiveCandidate applies candidates directly instead
            // of storing them.
            isOfferAnswer = true;
            if (peerConnection != null) {
                if (isInitiator) {
                    if (peerConnection.getRemoteDescription() != null && callItem != null) {
                        callItem.drainAllCandidates(WebRTCEngine.this);
                    }
                } else {
                    if (peerConnection.getLocalDescription() == null) {
                        peerConnection.createAnswer(sdpObserver, mediaConstraints);
                    } else {
                        if (callItem != null) {
                            callItem.drainAllCandidates(WebRTCEngine.this);
                        }
                    }
                }
                if (isLogEnabled)
                    EventController.e(DebugArg.newBuilder()
                            .type(DebugType.WBRTC)
                            .additional("onSetSuccess")
                            .build());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "onCreateFailure: " + error);
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onCreateFailure: " + error)
                        .build());
            // A creation failure is rethrown as a RuntimeException from the callback instead of
            // being reported to the listener.
            throw new RuntimeException("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            // A set failure is only logged, and no state is changed.
            Log.d(TAG, "onSetFailure: " + error);
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onSetFailure: " + error)
                        .build());
        }
    }

    private class PCObserverWrapImpl extends PeerConnectionObserverWrap {

        public PCObserverWrapImpl(PeerConnection.Observer observer) {
            super(observer);
        }

        @Override
        public void onError(final Throwable e) {
            Log.d(TAG, "PCObserver onError:" + Utils.fullStackTrace(e));
            EventController.e(DebugArg.newBuilder()
                    .type(DebugType.WBRTC)
                    .additional("PCObserverWrapImpl onError")
                    .exception(e)
                    .build());
            listener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    SToast.showFast("Something wrong: " + Utils.fullStackTrace(e));
                }
            });
        }
    }

    /**
     * One instance is reused across reinitialization, so isReconnecting persists over rebuilt
     * connections and is cleared only on the next CONNECTED.
     */
    private class PCObserver implements PeerConnection.Observer {

        private boolean isReconnecting;

        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {

            candidateCount++;
            Log.d(TAG, candidateCount + " onIceCandidate " + iceCandidate);

            String splited[] = iceCandidate.toString().split("\\s+");

            if (splited.length > 5) {
                Log.d(TAG, "address accepted: " + splited[4].toString());

                // Only addresses that pass the IPv4 check are recorded and sent to the opponent;
                // any other candidate is logged and dropped.
                if (ipv4validator.validate_ipv4addr(splited[4])) {

                    Log.d(TAG, "ip4 validated, ok, adding to sip data");

                    Signal candidateSignal = Signal.newCandidate()
                            .iceCandidate(iceCandidate)
                            .users(opponent)
                            .type(channelType.CANDIDATE)
                            .build();

                    // The signal is recorded in the container first and then sent to the opponent
                    // as a CANDIDATE signal.
                    signalContainer.addCandidate(candidateSignal);
                    candidateSignal.execute(messagesClient);

                } else {
                    Log.d(TAG, "looks like it is ipV6 or any other shit, doing nothing ");
                }

            }

        }

        @Override
        public void onAddStream(final MediaStream stream) {
            Log.d(TAG, "onAddStream " + opponent);
            // When no local video track exists, as in an audio call, the listener's onLocalStream
            // is called with null before the remote stream is passed on.
            if (listener != null) {
                if (localVideoTrack == null) {
                    listener.onLocalStream(localVideoTrack);
                }
                listener.onAddRemoteStream(stream);
            }
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onAddStream: " + stream)
                        .build());
        }

        @Override
        public void onDataChannel(DataChannel stream) {
            Log.d(TAG, "onDataChannel");
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState connectionState) {
            Log.d(TAG, "state " + connectionState);
            // CONNECTED and COMPLETED both mark the call UP and start it on the CallItem, which
            // must be set by then.
            if (connectionState == PeerConnection.IceConnectionState.CONNECTED
                    || connectionState == PeerConnection.IceConnectionState.COMPLETED) {
                state = P2PState.UP;
                callItem.startCall();
                callItem.setState(true);

                // The UI callbacks and the START signal fire only on CONNECTED, not COMPLETED, and
                // isReconnecting is cleared so a later break can trigger a rebuild again.
                if (connectionState == PeerConnection.IceConnectionState.CONNECTED) { // send signaling one time
                    isReconnecting = false;

                    if (listener != null) {
                        listener.onStartCallUIThread();
                        listener.onUIReady(opponent);
                        listener.onStartConversation();
                    }
                    SendData signalData = new SendData();
                    signalData.setType(channelType.START);

                    // Direction always names the initiator: its own login on the initiating side
                    // and the opponent's login on the other side.
                    if (isInitiator) {
                        signalData.setDirection(account.getLogin());
                    } else {
                        signalData.setDirection(opponent);
                    }

                    SendDataRequest startSignal = SendDataRequest.genericSignal(opponent, signalData);
                    startSignal.setCallBack(new AbstractInvoker() {
                        @Override
                        public void onBackground(AbstractJMessage response) {
                            Log.d(TAG, channelType.START + ": " + opponent);
                        }
                    });
                    startSignal.execute(messagesClient);
                }
            } else if (connectionState == PeerConnection.IceConnectionState.DISCONNECTED ||
                    connectionState == PeerConnection.IceConnectionState.FAILED) {
                // DISCONNECTED and FAILED are handled alike: the candidate count resets and the
                // state goes DOWN.
                candidateCount = 0;

                state = P2PState.DOWN;

                // Only the non-initiator rebuilds the connection and sends a respawn signal, and
                // isReconnecting limits this to once per break. The initiator only reports the
                // break here; respawnSignal is the method that rebuilds and re-offers.
                if (!isInitiator && !isReconnecting) {
                    isReconnecting = true;

                    reinitialization();

                    SendDataRequest data = SendDataRequest.newRespawnSignal(opponent, channelType);
                    data.setCallBack(new AbstractInvoker() {
                        @Override
                        public void onBackground(AbstractJMessage response) {
                            Log.d(TAG, "newRespawnSignal: " + isInitiator);
                        }
                    });
                    data.execute(messagesClient);
                }

                // The listener is told of the break whether or not a rebuild was started.
                if (listener != null) {
                    Log.d(TAG, "onBreakCommunicationUIThread: " + isInitiator);
                    listener.onBreakCommunicationUIThread();
                }


            } else if (connectionState == PeerConnection.IceConnectionState.CLOSED) {
                state = P2PState.DOWN;

                // On CLOSED the call item is ended if present, then an END signal goes out with
                // the same direction rule as START.
                if (callItem != null) {
                    callItem.endCall();
                }

                SendData signalData = new SendData();
                signalData.setType(channelType.END);

                if (isInitiator) {
                    signalData.setDirection(account.getLogin());
                } else {
                    signalData.setDirection(opponent);
                }

                SendDataRequest endSignal = SendDataRequest.genericSignal(opponent, signalData);
                endSignal.setCallBack(new AbstractInvoker() {
                    @Override
                    public void onBackground(AbstractJMessage response) {
                        Log.d(TAG, channelType.END + ": " + opponent);
                    }
                });
                endSignal.execute(messagesClient);
            } else {
                // Every other ICE state, such as NEW or CHECKING, is treated as still negotiating.
                state = P2PState.INITIALIZING;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "onIceConnectionReceivingChange: " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            Log.d(TAG, "onIceGatheringChange " + state);
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onIceGatheringChange: " + state)
                        .build());
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            Log.d(TAG, "onRemoveStream");
            // Both the removed remote stream and this side's local stream are reported to the
            // listener as removed.
            if (listener != null) {
                listener.onRemoveRemoteStream(stream);
                listener.onRemoveLocalStream(localMediaStream);
            }
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onRemoveStream: " + stream)
                        .build());
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange " + signalingState);
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onSignalingChange: " + signalingState)
                        .build());
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
            if (isLogEnabled)
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onRenegotiationNeeded")
                        .build());
        }
    }
}
