/*
 * Runs one audio call between this account and an opponent number over a WebRTC peer connection,
 * with SDP and ICE candidates carried by the account's SIP client. The constructor builds the peer
 * connection and local audio stream. link starts the caller side by creating an offer, and
 * handleSipResponse feeds in the peer's offer or answer and its candidates. SDPObserver stores the
 * local description in sipData, creates the answer on the callee side, and replays candidates held
 * on callItem once a remote description exists. PCObserver maps ICE connection changes onto
 * P2PState, callItem and listener callbacks, a callee-side rebuild or close. dispose sends the
 * optional bye and releases native objects, guarded by the quit flag.
 */
package im.sum.p2p.webrtcengine;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.connections.SipClient;
import im.sum.controllers.calls.CallsController;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.sip.SipBye;
import im.sum.data_types.api.sip.SipContainerRequest;
import im.sum.data_types.api.sip.SipData;
import im.sum.data_types.api.sip.SipResponse;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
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
import org.webrtc.voiceengine.WebRtcAudioUtils;

import rx.Subscriber;

public class SipRTCEngine implements Enginable {
    private static final String TAG = SipRTCEngine.class.getSimpleName();

    /**
     * Filled once by UtilsEngine.addIceServer in the constructor and passed to each
     * createPeerConnection call, both in initPeerConnection and in reinitialization.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * One-element holder for the teardown flag: dispose sets it to true on its first pass and
     * returns early whenever it is already true.
     */
    private final Boolean[] quit = new Boolean[]{false};
    private final CallsController callsController;
    private String label = String.valueOf(System.currentTimeMillis());

    private MediaConstraints mediaConstraints;
    private MediaStream localMediaStream;

    private AudioTrack localAudioTrack;
    private AudioSource audioSources;
    private PeerConnection peerConnection;
    private PeerConnection.Observer pcObserver;
    /**
     * Set to WAITING after init, INITIALIZING during negotiation or unknown ICE states, UP on
     * CONNECTED or COMPLETED, and DOWN on disconnect, failure, close or dispose.
     */
    private P2PState state;
    private PeerConnectionFactory factory;
    private CallListener listener;
    /**
     * Set to true only by link. onSetSuccess reads it to decide whether this side must create an
     * answer, and onIceConnectionChange reads it to decide whether a disconnect triggers
     * reinitialization.
     */
    private boolean isInitiator = false;
    private VideoCapturer videoCapturer;
    private SdpObserver sdpObserver;
    private CallItem callItem;
    private ChannelType channelType;
    /**
     * Becomes true once onSetSuccess sees a remote description. Until then receiveCandidate parks
     * candidates on callItem instead of adding them. reinitialization resets it to false.
     */
    private boolean isOfferAnswer;

    private SipClient client;
    /**
     * Collects the local SDP through putOfferAnswer and the IPv4 local candidates through
     * addCandidate. Its observable drives SipSubscriber, which sends the collected data as a
     * SipContainerRequest.
     */
    private SipData sipData;
    private String opponentNumber;
    private Queue<AbstractJMessage> candidateChain = new ConcurrentLinkedQueue<>();

    private boolean isLogEnabled;
    /**
     * Counts local candidates for log lines only. It is reset to 0 on ICE disconnect or failure
     * and in reinitialization.
     */
    private int candidateCount = 0;


    /**
     * Order matters here: client, the sipData subscription and iceServers are ready before
     * initPeerConnection passes iceServers to createPeerConnection. setListener then calls
     * createLocalMediaStream, which needs the factory and peerConnection that initPeerConnection
     * just created.
     */
    public SipRTCEngine(Account account, String opponent, ChannelType channelType, CallListener listener) {
        client = account.getConnections().getSipClient();
        callsController = account.getCallsController();
        sipData = new SipData(opponent);
        // SipSubscriber is attached before the peer connection exists, so it is in place before
        // onCreateSuccess or onIceCandidate write into sipData.
        sipData.getObservable().subscribe(new SipSubscriber());
        UtilsEngine.addIceServer(account, iceServers, account.getCurrentNode());
        this.opponentNumber = opponent;
        this.channelType = channelType;
        this.callItem = new CallItem(false, opponent);
        this.callItem.setChannelType(channelType);
        initPeerConnection();
        setListener(listener);
        Log.d(getClass().getSimpleName(), TAG);
        if (isLogEnabled) {
            EventController.e(DebugArg.newBuilder()
                    .type(DebugType.WBRTC)
                    .additional("init call: " + account.getLogin() + " opp: " + opponent)
                    .build());
        }
    }

    /**
     * Sends a SIP bye for the given number through client. dispose uses it for local hangups, and
     * errorResponse uses it for the CallOfferExists case.
     */
    public void notifyCommunicationBreak(String number) {
        SipBye byeSignaling = SipBye.bye(number);
        byeSignaling.execute(client);
    }

    /**
     * Creates a new factory and both observer wrappers, so it must run before
     * createLocalMediaStream, link or any incoming offer. The wrappers pass callbacks to the inner
     * SDPObserver and PCObserver and route failures to their own onError.
     */
    private synchronized void initPeerConnection() {
        factory = new PeerConnectionFactory();

        sdpObserver = new SDPObserverWrapImpl(new SDPObserver());
        pcObserver = new PCObserverWrapImpl(new PCObserver());

        // These constraints are reused by createOffer, createAnswer and reinitialization, so every
        // connection in this engine negotiates with the same options.
        mediaConstraints = UtilsEngine.createMediaConstraints(channelType);
        state = P2PState.WAITING;
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        Log.d(TAG, "initPeerConnection success: " + peerConnection);
    }

    public synchronized PeerConnection getPeerConnection() {
        return peerConnection;
    }

    /**
     * Runs its body at most once per engine: the null check makes later setListener calls keep the
     * existing stream and track. It builds one stream holding one audio track and attaches it to
     * the current peer connection.
     */
    private void createLocalMediaStream() {
        if (localMediaStream == null) {
            Log.d(TAG, "Operating some SIPRTC library stuff. DUMPING");
            Log.d(TAG, "AEC : " + WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler());
            Log.d(TAG, "NS  : " + WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor());
            Log.d(TAG, "AGC : " + WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl());
            Log.d(TAG, "Operating some SIPRTC library stuff. Setting");
            Log.d(TAG, "AEC : " + WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler());
            Log.d(TAG, "NS  : " + WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor());
            Log.d(TAG, "AGC : " + WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl());

            localMediaStream = factory.createLocalMediaStream("ARDAMS");
            // The three mandatory keys are added on top of whatever createAudioConstraints
            // returns, forcing echo cancellation, gain control and noise suppression on for the
            // audio source.
            MediaConstraints constraints = UtilsEngine.createAudioConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

            audioSources = factory.createAudioSource(constraints);
            localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSources);
            localMediaStream.addTrack(localAudioTrack);

            // The stream has to be on the connection before createOffer or createAnswer runs, or
            // the audio track would not be part of the negotiated SDP.
            peerConnection.addStream(localMediaStream);
            Log.d(TAG, "createLocalMediaStream success: ");
        }
    }

    /**
     * Unescapes the JSON, builds a SessionDescription and sets it as the remote description.
     * Success comes back through onSetSuccess, which flips isOfferAnswer and then answers or
     * drains candidates. Any Throwable is logged and swallowed, so a malformed offer leaves state
     * at INITIALIZING with no remote description set.
     */
    @Override
    public void receiveOfferAnswer(String offerAnswer, String peerId) {
        try {
            Log.d(getClass().getSimpleName(), "offerAnswer: " + offerAnswer);
            state = P2PState.INITIALIZING;
            JSONObject json = JSONUtiles.unescapeJSON(offerAnswer);
            SessionDescription sdp = UtilsEngine.newSessionDescription(json);
            peerConnection.setRemoteDescription(sdpObserver, sdp);
            Log.d(TAG, "offerAnswer success: ");
        } catch (Throwable ignored) {
            Log.d(getClass().getSimpleName(), "offerAnswer exception:" + Utils.fullStackTrace(ignored));
        }
    }

    /**
     * The JSON is parsed with newIceCandidateSip. A parse failure is only logged, and that
     * candidate is dropped.
     */
    @Override
    public void receiveCandidate(String jCandidate, String peerId) {
        try {
            JSONObject json = JSONUtiles.unescapeJSON(jCandidate);
            IceCandidate candidate = UtilsEngine.newIceCandidateSip(json);
            // addIceCandidate needs a remote description. Until a remote description has been set, raw
            // candidate JSON is kept on callItem, and drainAllCandidates replays it from
            // onSetSuccess.
            if (isOfferAnswer) {
                Log.d(TAG, "addCallItem candidate");
                peerConnection.addIceCandidate(candidate);
            } else {
                Log.d(TAG, "save candidate");
                callItem.addCandidate(UtilsEngine.toJson(candidate).toString());
            }
        } catch (Exception ignored) {
            Log.d(TAG, "receiveCandidate: " + Utils.fullStackTrace(ignored));
        }
    }


    @Override
    public ChannelType getChannelType() {
        return channelType;
    }

    @Override
    public boolean isInitiator() {
        return isInitiator;
    }

    /**
     * Caller-side entry point. isInitiator is set before createOffer so that, once the offer
     * becomes the local description, onSetSuccess does not try to create an answer.
     * onCreateSuccess then puts the offer into sipData for sending.
     */
    public void link() {
        Log.d(getClass().getSimpleName(), "link");
        state = P2PState.INITIALIZING;
        isInitiator = true;
        peerConnection.createOffer(sdpObserver, mediaConstraints);
        this.callItem.setIncoming(false);
        Log.d(TAG, "createOffer(link) success: ");
    }

    /**
     * Local hangup: dispose(true) also sends a bye to the opponent. Exceptions thrown during
     * teardown are logged and not rethrown.
     */
    public void close() {
        try {
            Log.d(TAG, "close: ");
            dispose(true);
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e);
        }
    }

    /**
     * Besides storing the listener, this creates the local media stream on the first call. The
     * listener may be null, and most callbacks below check for that before using it.
     */
    public void setListener(CallListener listener) {
        this.listener = listener;
        createLocalMediaStream();
    }

    public CallListener getCallListener() {
        return listener;
    }

    /**
     * Nulls the field after disposing, so a second call does nothing.
     */
    private synchronized void disposePeerConnection() {
        if (peerConnection != null) {
            PeerConnection connection = getPeerConnection();
            connection.dispose();
            peerConnection = null;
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

    /**
     * The bye and the release below run only on the first call.
     */
    public void dispose(boolean isLocalDispose) {

        // State is set to DOWN before the guard, so every call marks the engine down, even one
        // that finds teardown already done.
        state = P2PState.DOWN;
        synchronized (quit[0]) {
            if (quit[0]) {
                return;
            }
            quit[0] = true;
            // False means the remote side or the network ended the call, so no bye is sent back.
            if (isLocalDispose) {
                notifyCommunicationBreak(this.opponentNumber);
            }
            // The peer connection is released first, then the audio source and the factory that
            // created both, then any capturer. The listener is told last, still inside the guard,
            // so onDispose runs once.
            disposePeerConnection();
            disposeAudioSources();
            disposeFactory();
            disposeCapturers();
            remoteDisconnect();
        }
        // Sent on every call, outside the guard, including calls that return early.
        EventController.e(DebuggerConfiguration.newConfiguration());
    }

    private void disposeCapturers() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }

    /**
     * Always passes false to onDispose, whether the teardown was started locally or remotely.
     */
    public void remoteDisconnect() {
        if (listener != null) {
            listener.onDispose(false);
        }
    }

    /**
     * Callee-side recovery after an ICE disconnect or failure. Clearing the stored candidates and
     * isOfferAnswer makes new candidates queue again until the next remote description. A new
     * connection is built with the same factory, servers, constraints and observer, and the
     * existing local stream is moved onto it. The old connection then loses the stream and is
     * disposed. Because isInitiator stays false, the next remote offer leads onSetSuccess to
     * create a fresh answer.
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
     * The response text is only logged; the call just tells the listener that the conversation
     * started.
     */
    public void remoteAnswered(String response) {
        Log.d(TAG, "sip RTC Engine: remote answered with response: " + response);
        if (listener != null) {
            listener.onStartConversation();
        }
    }

    /**
     * Parses the raw SIP response with SipResponse.valueOf and handles it like a parsed response.
     */
    public void handleSipResponse(String response) {
        SipResponse sipResponse = SipResponse.valueOf(response);
        handleSipResponse(sipResponse);
    }

    /**
     * With data, an offer wins over an answer. The peer id is getCaller for an offer and getCallee
     * for an answer-only response. The remote description is set before the candidates are passed
     * on, but its completion arrives later through onSetSuccess. Candidates passed here while
     * isOfferAnswer is still false are therefore stored on callItem.
     */
    public void handleSipResponse(SipResponse sipResponse) {
        Log.d(TAG, "handleSipResponse=[" + sipResponse + "]");
        if (sipResponse.hasData()) {
            String offerAnswer;

            if (sipResponse.hasOffer()) {
                offerAnswer = sipResponse.getOffer();
            } else {
                offerAnswer = sipResponse.getAnswer();
            }
            String caller;
            if (sipResponse.hasOffer()) {
                caller = sipResponse.getCaller();
            } else {
                caller = sipResponse.getCallee();
            }

            Log.d(TAG, "SipContainerRequest peer=[" + caller + "], offerAnswer=[" + offerAnswer + "]");

            receiveOfferAnswer(offerAnswer, caller);

            for (String candidate : sipResponse.getCandidates()) {
                receiveCandidate(candidate, caller);
            }
        } else {
            // A response without data counts as an error: its detail is toasted, then close sends
            // a bye and tears the engine down.
            errorResponse(sipResponse);
            close();
        }
    }

    /**
     * Shows the response detail as a toast on the UI thread when a listener exists. Only when the
     * comment is exactly CallOfferExists does it also send a bye to the opponent and write a
     * diagnostic log. That log covers the connection flags of the auth, messages, SIP and contacts
     * clients and the auth and SIP server addresses.
     */
    public void errorResponse(SipResponse response) {
        if (listener != null) {
            listener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String detail = response.getDetail();
                    if (detail != null) {
                        Log.d(TAG, "Detail: " + detail);
                        SToast.show(detail);
                    }
                }
            });
        }
        Account currentAccount = SUMApplication.app().getCurrentAccount();
        // Pattern gives day, month and year separated by spaces, then hours and minutes on a
        // 24-hour clock.
        DateFormat df = new SimpleDateFormat("dd MM yyyy, HH:mm");
        String date = df.format(Calendar.getInstance().getTime());
        String comment = response.getComment();
        if (comment != null && comment.contentEquals("CallOfferExists")) {
            this.notifyCommunicationBreak(opponentNumber);
            Utils.writeLog("CallOfferExists \r\n Bye sended to sip server \r\n"
                    + "Login: " + currentAccount.getLogin()
                    + " time: " + date + " \r\n"
                    + "Auth client isConnected: " + currentAccount.getConnections().getAuthClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getAuthClient().isConnectedSUM() + "\r\n"
                    + "Message client isConnected: " + currentAccount.getConnections().getMessagesClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getMessagesClient().isConnectedSUM() + "\r\n"
                    + "Sip client isConnected: " + currentAccount.getConnections().getSipClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getSipClient().isConnectedSUM() + "\r\n"
                    + "Contacts client isConnected: " + currentAccount.getConnections().getContactsClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getContactsClient().isConnectedSUM() + "\r\n"
                    + "Auth node: " + currentAccount.getConnections().getAuthClient().getServerAddress()
                    + " Sip node: " + currentAccount.getConnections().getSipClient().getServerAddress() + "\r\n"
            );
        }
    }

    /**
     * Mutes or unmutes the local microphone track. Before createLocalMediaStream has run there is
     * no track, and the call does nothing.
     */
    public void setEnableLocalAudioTrack(boolean isEnabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(isEnabled);
        }
    }

    /**
     * Receives what sipData's observable emits. Only completion sends anything to the server:
     * onNext merely tags candidates, and onError only logs.
     */
    private class SipSubscriber extends Subscriber<JSONObject> {
        /**
         * Wraps the whole sipData in a SipContainerRequest and sends it through client.
         * Server-side failures come back through the invoker's onError and go to errorResponse.
         */
        @Override
        public void onCompleted() {
            Log.d(TAG, "SipSubscriber onCompleted");
            SipContainerRequest request = new SipContainerRequest();
            request.setData(sipData);
            request.setCallBack(new AbstractInvoker<SipResponse>() {
                @Override
                public void onError(SipResponse response) {
                    errorResponse(response);
                }
            });
            request.execute(client);
        }

        @Override
        public void onError(Throwable e) {
            Log.d(TAG, "SipSubscriber onError:" + Utils.fullStackTrace(e));
        }

        /**
         * Only objects with a candidate key get a label of "0" put on them. Other objects, such as
         * the SDP, pass through unchanged.
         */
        @Override
        public void onNext(JSONObject jsonObject) {
            Log.d(TAG, "SipSubscriber onNext:" + jsonObject);
            if (jsonObject.has("candidate")) {
                try {
                    jsonObject.put("label", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Failures raised through the wrapped SDP observer are logged, sent as a debug event and shown
     * to the user as a short toast with the stack trace, posted through the listener.
     */
    private class SDPObserverWrapImpl extends SdpObserverWrap {
        public SDPObserverWrapImpl(SdpObserver observer) {
            super(observer);
        }

        @Override
        public void onError(Throwable e) {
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
     * Handles results of createOffer, createAnswer and both set calls. onSetSuccess drives the
     * rest of the negotiation.
     */
    private class SDPObserver implements SdpObserver {
        /**
         * The generated SDP text is rewritten by confSDP, and the same rewritten description is
         * set locally and put into sipData. The peer thus receives exactly what this side applied.
         * Setting it with this observer makes onSetSuccess follow.
         */
        @Override
        public void onCreateSuccess(SessionDescription origSdp) {
            Log.d(TAG, "onCreateSuccess " + String.valueOf(listener));
            Log.d(TAG, "onCreateSuccess " + opponentNumber + " " + origSdp.type);
            SessionDescription sdp = new SessionDescription(origSdp.type, UtilsEngine.confSDP(origSdp.description));
            peerConnection.setLocalDescription(this, sdp);
            sipData.putOfferAnswer(sdp);
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onCreateSuccess: " + origSdp)
                        .build());
            }
        }

        /**
         * Runs after both local and remote sets. Caller: the offer set locally finds no remote
         * description and does nothing; the later answer set remotely flips isOfferAnswer and
         * drains the parked candidates. Callee: the remote offer flips isOfferAnswer and, with no
         * local description yet, starts createAnswer; the later local answer set finds a local
         * description and drains the candidates.
         */
        @Override
        public void onSetSuccess() {
            Log.d(TAG, "onSetSuccess " + String.valueOf(listener));
            if (peerConnection != null && peerConnection.getRemoteDescription() != null) {
                isOfferAnswer = true;
            }
            if (peerConnection != null) {
                if (isInitiator) {
                    if (peerConnection.getRemoteDescription() != null) {
                        if (callItem != null) {
                            callItem.drainAllCandidates(SipRTCEngine.this);
                        }
                    }
                } else {
                    if (peerConnection.getLocalDescription() == null) {
                        peerConnection.createAnswer(sdpObserver, mediaConstraints);
                    } else {
                        if (callItem != null) {
                            callItem.drainAllCandidates(SipRTCEngine.this);
                        }
                    }
                }
                if (isLogEnabled) {
                    EventController.e(DebugArg.newBuilder()
                            .type(DebugType.WBRTC)
                            .additional("onSetSuccess")
                            .build());
                }
            }
        }

        /**
         * After logging, this throws a RuntimeException from the callback, so no offer or answer
         * reaches sipData for this attempt.
         */
        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, "onCreateFailure: " + error);
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onCreateFailure: " + error)
                        .build());
            }
            throw new RuntimeException("createSDP error: " + error);
        }

        /**
         * Only logs; no retry or teardown follows a failed set.
         */
        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, "onSetFailure: " + error);
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onSetFailure: " + error)
                        .build());
            }
        }
    }

    /**
     * Same error path as the SDP wrapper: log, debug event and a short toast posted through the
     * listener.
     */
    private class PCObserverWrapImpl extends PeerConnectionObserverWrap {

        public PCObserverWrapImpl(PeerConnection.Observer observer) {
            super(observer);
        }

        @Override
        public void onError(Throwable e) {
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
     * Turns peer connection events into local candidates for sipData, listener callbacks and state
     * changes.
     */
    private class PCObserver implements PeerConnection.Observer {
        /**
         * Limits the callee to one reinitialization per outage; it is cleared again only when ICE
         * reaches CONNECTED.
         */
        private boolean isReconnecting;

        /**
         * The candidate's string form is split on whitespace and needs more than 5 tokens. Token
         * index 4 must pass validate_ipv4addr, or the candidate is never added to sipData. For
         * example, a 6-token string whose fifth token is not an IPv4 address is logged and
         * dropped.
         */
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            Log.d(TAG, ++candidateCount + " onIceCandidate " + iceCandidate);
            String[] splited = iceCandidate.toString().split("\\s+");
            if (splited.length > 5) {
                Log.d(TAG, "address accepted: " + splited[4].toString());
                if (ipv4validator.validate_ipv4addr(splited[4])) {
                    Log.d(TAG, "ip4 validated, ok, adding to sip data");
                    sipData.addCandidate(iceCandidate);
                } else {
                    Log.d(TAG, "looks like it is ipV6 or any other shit, doing nothing ");
                }
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            Log.d(TAG, "onAddStream " + opponentNumber);
            if (listener != null) {
                listener.onAddRemoteStream(stream);
            }

            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onAddStream: " + stream)
                        .build());
            }
        }

        @Override
        public void onDataChannel(DataChannel stream) {
            Log.d(TAG, "onDataChannel");
        }

        /**
         * CONNECTED and COMPLETED both set UP and start the call item, but only CONNECTED clears
         * isReconnecting and fires the UI callbacks. DISCONNECTED and FAILED set DOWN and notify
         * the listener each time. CLOSED ends the call, and any other state sets INITIALIZING.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState connectionState) {
            Log.d(TAG, "state " + connectionState);
            if (connectionState == PeerConnection.IceConnectionState.CONNECTED
                    || connectionState == PeerConnection.IceConnectionState.COMPLETED) {
                state = P2PState.UP;
                callItem.startCall();
                callItem.setState(true);
                if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    isReconnecting = false;
                    if (listener != null) {
                        listener.onStartCallUIThread();
                        listener.onUIReady(opponentNumber);
                    }
                }
            } else if (connectionState == PeerConnection.IceConnectionState.DISCONNECTED
                    || connectionState == PeerConnection.IceConnectionState.FAILED) {
                candidateCount = 0;
                state = P2PState.DOWN;
                // Only the callee rebuilds its connection, and only once until CONNECTED is seen
                // again. The initiator just reports the break to the listener.
                if (!isInitiator && !isReconnecting) {
                    isReconnecting = true;
                    reinitialization();
                }
                if (listener != null) {
                    Log.d(TAG, "onBreakCommunicationUIThread: " + isInitiator);
                    listener.onBreakCommunicationUIThread();
                }
            } else if (connectionState == PeerConnection.IceConnectionState.CLOSED) {
                state = P2PState.DOWN;
                Log.d(TAG, "setting state to Down");
                if (callItem != null) {
                    // Ends the call record, then close runs the one-time bye and teardown.
                    callItem.endCall();
                    Log.d(TAG, "end call");
                    close();
                    Log.d(TAG, "closed");
                }
            } else {
                state = P2PState.INITIALIZING;
            }
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onIceConnectionChange: " + connectionState)
                        .build());
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "onIceConnectionReceivingChange: " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            Log.d(TAG, "onIceGatheringChange " + state);
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onIceGatheringChange: " + state)
                        .build());
            }
        }

        /**
         * Tells the listener that both the remote stream and this engine's local stream are gone.
         */
        @Override
        public void onRemoveStream(MediaStream stream) {
            Log.d(TAG, "onRemoveStream");
            if (listener != null) {
                listener.onRemoveRemoteStream(stream);
                listener.onRemoveLocalStream(localMediaStream);
            }
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onRemoveStream: " + stream)
                        .build());
            }
        }

        /** Triggered when the SignalingState changes.*/
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange " + signalingState);
            if (isLogEnabled) {
                EventController.e(DebugArg.newBuilder()
                        .type(DebugType.WBRTC)
                        .additional("onSignalingChange: " + signalingState)
                        .build());
            }
        }

        /** Triggered when renegotiation is necessary. */
        @Override
        public void onRenegotiationNeeded() {
            // Writes the same diagnostic connection log as errorResponse. No new offer is created,
            // so nothing is renegotiated here.
            Log.d(TAG, "onRenegotiationNeeded");

            Account currentAccount = SUMApplication.app().getCurrentAccount();
            DateFormat df = new SimpleDateFormat("dd MM yyyy, HH:mm");
            Utils.writeLog("onRenegotiationNeeded() " + "\r\n"
                    + " Login: " + currentAccount.getLogin()
                    + " time: " + df.format(Calendar.getInstance().getTime()) + " \r\n"
                    + "Auth client isConnected: " + currentAccount.getConnections().getAuthClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getAuthClient().isConnectedSUM() + "\r\n"
                    + "Message client isConnected: " + currentAccount.getConnections().getMessagesClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getMessagesClient().isConnectedSUM() + "\r\n"
                    + "Sip client isConnected: " + currentAccount.getConnections().getSipClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getSipClient().isConnectedSUM() + "\r\n"
                    + "Contacts client isConnected: " + currentAccount.getConnections().getContactsClient().isConnected()
                    + " isConnectedSUM: " + currentAccount.getConnections().getContactsClient().isConnectedSUM() + "\r\n"
                    + "Auth node: " + currentAccount.getConnections().getAuthClient().getServerAddress()
                    + " Sip node: " + currentAccount.getConnections().getSipClient().getServerAddress() + "\r\n"
            );
        }
    }
}
