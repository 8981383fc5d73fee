/*
 * Carries SIP signalling for voice calls over a websocket on the Tel path of the account's current
 * node, and logs in with the ALT login chain once the socket opens. Incoming messages are
 * dispatched by their subaction. An offer stores the SipResponse and starts the incoming-call
 * activity; answers and early media go to the bound SipRTCEngine; byes, BUSY, listed failure codes
 * and ERROR statuses tear the call down through remoteBye. A call engine is attached with bind,
 * then initialize either replays the stored offer or, with none, calls link. earlyMediaAvailable
 * records that early media already reached the engine, so a later answer is not passed to
 * handleSipResponse again.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.RemoteByeListener;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.sip.SipResponse;
import im.sum.debuger.DebugArg;
import im.sum.event.EventController;
import im.sum.notifications.Payload;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

public class SipClient extends BaseClient {

    private static final String TAG = SipClient.class.getSimpleName();
    protected String serverPort = "8080/Tel";
    /**
     * Null means no call is bound; remoteSipOffer accepts an offer only while this is null.
     */
    private SipRTCEngine sipRTCEngine;
    /**
     * Holds an incoming offer from REMOTEOFFER until a teardown clears it; initialize replays it,
     * and remoteBye uses its sender for the broadcast.
     */
    private Optional<SipResponse> optSipResponse = Optional.absent();
    /**
     * Set from outside; a REMOTEBYE ends the call only when its callee or caller equals this
     * value.
     */
    private String currentCallOpponent;

    /**
     * Set true on REMOTEEARLYMEDIA and reset by unbind and by every teardown path in
     * handleResponse.
     */
    boolean earlyMediaAvailable = false;

    public SipClient(Account account) {
        super();
        this.account = account;

        webSocketConnection = new WebSocketClient("SipClient", new SipClientALtLoginListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        uri = Utils.toWssURI(serverAddress, serverPort);
    }

    @Override
    public void connect() {
        // checkNotNull throws when the account has no current node, so the URI is never built from
        // null.
        setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
        Log.d(TAG, "connect uri=[" + uri + "]");
        super.connect();
    }

    public void bind(SipRTCEngine sipRTCEngine) {
        Log.d(TAG, "bind=[" + sipRTCEngine + "]");
        // A null engine throws NullPointerException and leaves the previous binding in place.
        this.sipRTCEngine = Preconditions.checkNotNull(sipRTCEngine);
    }

    /**
     * Must follow bind; without an engine it only logs a warning and the stored offer stays
     * pending.
     */
    public void initialize() {
        Log.d(TAG, "initialize optSipResponse=[" + optSipResponse + "]");
        if (sipRTCEngine != null) {
            Log.d(TAG, "sipRTCEngine != null, line 80");
            if (optSipResponse.isPresent()) {
                Log.d(TAG, "line 82");
                SipResponse sipResponse = optSipResponse.get();
                sipRTCEngine.handleSipResponse(sipResponse);
            } else {
                Log.d(TAG, "line 86");
                sipRTCEngine.link();
            }
        } else {
            Log.d(TAG, "WARNING! sipRTCEngine == null, line 88");
        }
    }

    /**
     * Clears the call state without telling the engine anything; remoteBye is the path that calls
     * remoteDisconnect.
     */
    public void unbind() {
        Log.d(TAG, "unbind=[" + sipRTCEngine + "]");
        optSipResponse = Optional.absent();
        earlyMediaAvailable = false;
        if (sipRTCEngine != null) {
            sipRTCEngine = null;
        }
    }

    public void setCurrentCallOpponent(String currentCallOpponent) {
        Log.d(TAG, "setCurrentCAllOpponent: " + currentCallOpponent);
        this.currentCallOpponent = currentCallOpponent;
    }

    public String getCurrentCallOpponent() {
        return currentCallOpponent;
    }

    /**
     * Tells a bound engine of the remote disconnect and drops it. When an offer is stored, an
     * intent built by RemoteByeListener for the offer's sender is broadcast. Otherwise unbind also
     * resets earlyMediaAvailable. Either way the stored offer is cleared, so the next offer starts
     * from scratch.
     */
    private void remoteBye() {
        Log.d(TAG, "remoteBye=[" + sipRTCEngine + "]");
        if (sipRTCEngine != null) {
            Log.d(TAG, "remote disconnect");
            sipRTCEngine.remoteDisconnect();
            sipRTCEngine = null;
        }

        if (optSipResponse.isPresent()) {
            SUMApplication.app().sendBroadcast(RemoteByeListener.getIntent(optSipResponse.get().getSender()));
            optSipResponse = Optional.absent();
        } else {
            unbind();
            optSipResponse = Optional.absent();
        }
    }

    private void remoteAnswered(String response){
        Log.d(TAG, "RemoteAnswered ENTRY");

        // An answer that arrives with no engine bound is only logged.
        if (sipRTCEngine != null) {
            Log.d(TAG, "Remote Handset UP");
            sipRTCEngine.remoteAnswered(response);
        }
        else
            Log.d(TAG,"NULL SipRTCEngine!!!!");
    }

    private void remoteEarlyMedia(String response) {
        if (sipRTCEngine != null)
            sipRTCEngine.handleSipResponse(response);
    }

    private void remoteSipOffer(String input) {
        // Parses the raw JSON into a SipResponse before applying the same checks as the public
        // overload.
        SipResponse sipResponse = SipResponse.valueOf(input);
        remoteSipOffer(sipResponse);
    }

    public void remoteSipOffer(SipResponse sipResponse) {
        // An offer that arrives while an engine is bound, or while the application reports busy,
        // is ignored without logging.
        if (sipRTCEngine == null && !SUMApplication.app().isBusy()) {
            Log.d(TAG, "line: 145  sipResponse.hasData(): " + sipResponse.hasData() + " sipResponse: " + sipResponse);
            if (sipResponse.hasData()) {
                try {
                    Log.d(TAG, "RemoteSipOffer=[" + sipResponse + "]");
                    // Stored before the activity starts, so initialize, run after bind, can replay
                    // it to the engine.
                    optSipResponse = Optional.fromNullable(sipResponse);

                    // The payload names this account's login as receiver and the offer's caller as
                    // sender.
                    Payload payload = new Payload.Builder()
                            .notPushed()
                            .setReciever(account.getLogin())
                            .setSender(sipResponse.getCaller())
                            .build();

                    SUMApplication.app().startActivity(AudioCallActivity.getSipInIntent(payload, getClass()));
                } catch (Exception e) {
                    Log.e(TAG, "RemoteSipOffer exception", e);

                    EventController.e(DebugArg.newBuilder()
                            .exception(e)
                            .sources(getClass())
                            .additional("RemoteSipOffer exception")
                            .build());

                    // Any failure while starting the activity discards the offer, so a later
                    // initialize calls link instead of replaying it.
                    optSipResponse = Optional.absent();
                }
            } else {
                // Reached only when the offer carries no data; that offer is dropped.
                Log.d(TAG, "Client is busy. Detail=[" + (SUMApplication.app().isBusy()) + "] sipRTCEngine=[" + sipRTCEngine + "]");
            }
        }
    }

    class SipClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

        /**
         * Only logs: unlike MessagesClient, there is no retry, counter or reconnect here.
         */
        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            Log.d(TAG, "onFail reason=[" + reason + "]");
        }

        @Override
        public void onSuccess(ALTLoginResponse response) {
            Log.d(TAG, "onSuccess response=[" + response + "]");
            // Only checkQueue runs after login here; the message queue is not sent at this point.
            isConnectedSUM = true;

            if (response.isSyncDouble()) {
                DoubleDeviceAltHandler.getInstance().add(account);
            }
            checkQueue();
        }

        @Override
        public void onConnect() {
            super.onConnect();
            Log.d(TAG, "onConnect address=[" + serverAddress + "]");
            if (!account.isEmpty()) {
                // Mode choice: a node change in progress forces NEW_SESSION_KEY; otherwise a
                // stored server public key gives EXIST_SESSION_KEY, and its absence gives
                // NEW_SESSION_KEY. For example, with no address change and no key stored, the
                // result is NEW_SESSION_KEY.
                ALTLoginChain.Mode mode = account.getConnections().isAddressChanging()
                        ? ALTLoginChain.Mode.NEW_SESSION_KEY
                        : account.getServerPublicKey().isPresent() ? ALTLoginChain.Mode.EXIST_SESSION_KEY
                        : ALTLoginChain.Mode.NEW_SESSION_KEY;

                // No nodeUrl is passed here, unlike the MessagesClient chain.
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(SipClient.this)
                        .clientName("SipClient")
                        .mode(mode)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }

        /**
         * Shows the message as a toast on the UI thread through the call listener; a null listener
         * or a null message shows nothing.
         */
        public void dumpError(final CallListener listener, final String message) {
            if (listener != null) {
                listener.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            SToast.show(message);
                        }
                    }
                });
            }
        }

        @Override
        protected void handleResponse(final String response) {
            Log.d(TAG, "handleResponse response=[" + response + "]");

            // Messages without a subaction field are dropped before any routing, and
            // RequestsExecutor never sees them.
            Optional<String> optAction = JSONUtiles.extractFieldIfExist(response, SipResponse.Struct.SUBACTION);

            if (!optAction.isPresent()) {
                return;
            }

            SipResponse.Action action = SipResponse.Action.actionOf(optAction.get());

            Log.d(TAG, "action: " + action.toString());

            switch (action) {
                case REMOTEANSWER:
                    Log.d(TAG, "REMOTEANSWER=[" + response + "]");

                    // Once early media has reached the engine, the answer is not passed to
                    // handleSipResponse again, though remoteAnswered below may still receive it.
                    if (!earlyMediaAvailable) {
                        if (sipRTCEngine != null) {
                            sipRTCEngine.handleSipResponse(response);
                        }
                    }

                    // Every REMOTEANSWER also goes to RequestsExecutor as a call response,
                    // whatever its comment says.
                    RequestsExecutor.getInstance().handleResponseCalls(response);

                    // The comment field carries either BUSY or a numeric status code.
                    Optional<String> optComment = JSONUtiles.extractFieldIfExist(response, SipResponse.Struct.COMMENT);
                    if (optComment.isPresent()) {
                        SipResponse.Action remoteAnswerAction = SipResponse.Action.actionOf(optComment.get());

                        // BUSY shows the busy string through the engine's call listener, if an
                        // engine is bound, then ends the call.
                        if (remoteAnswerAction == SipResponse.Action.BUSY) {
                            Log.d(TAG, "BUSY Event got!");
                            if (sipRTCEngine != null)
                                dumpError(sipRTCEngine.getCallListener(), SUMApplication.app().getResources().getString(R.string.sip_busy));
                            earlyMediaAvailable = false;
                            remoteBye();
                        } else {
                            Log.d(TAG, "optComment: " + optComment.toString());
                            // SIP failure status codes in the comment end the call
                            if (optComment.toString().equals("Optional.of(403)")) {
                                Log.d(TAG, "403 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(404)")) {
                                Log.d(TAG, "404 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(408)")) {
                                Log.d(TAG, "408 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(480)")) {
                                Log.d(TAG, "480 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(484)")) {
                                Log.d(TAG, "484 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(503)")) {
                                Log.d(TAG, "503 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else if (optComment.toString().equals("Optional.of(603)")) {
                                Log.d(TAG, "603 Event Processing");
                                remoteBye();
                                earlyMediaAvailable = false;
                            } else {
                                // Any other comment is treated as a real answer.
                                remoteAnswered(response);
                            }
                        }
                    }
                    else {
                        // An answer without a comment is passed to the engine as answered.
                        remoteAnswered(response);
                    }
                    break;
                case BYE:
                    // The local teardown runs before the pending request entry is removed.
                    remoteBye();
                    earlyMediaAvailable = false;

                    Optional<String> optID = JSONUtiles.extractFieldIfExist(response, SipResponse.Struct.ID);
                    if (optID.isPresent()) {
                        // Strips every non-digit from the Optional's string form; an ID "12" gives
                        // "Optional.of(12)" and then "12". Letters inside the ID itself are
                        // dropped as well.
                        String OptID1 = optID.toString().replaceAll("[^0-9]", "");
                        Log.d(TAG, "Bye, ID: " + OptID1);
                        RequestsExecutor.getInstance().removeEntry(OptID1);
                    }
                    break;
                case REMOTEBYE:
                    // The callee is preferred over the caller when both fields are present.
                    SipResponse sipResponse = SipResponse.valueOf(response);
                    String callOpponent = null;
                    try {
                        if (sipResponse.hasCallee()) {
                            callOpponent = sipResponse.getCallee();
                        } else if (sipResponse.hasCaller()) {
                            callOpponent = sipResponse.getCaller();
                        }

                        Log.d(TAG, "currentCallOpponent: " + getCurrentCallOpponent() + " callOpponent: " + callOpponent);
                        // A null opponent on either side throws inside the try; the catch logs it
                        // and the call keeps running. A REMOTEBYE for a different opponent is
                        // ignored.
                        if (callOpponent.contentEquals(getCurrentCallOpponent())) {
                            Log.d(TAG, "remote bye true 370");
                            remoteBye();
                            earlyMediaAvailable = false;
                        } else {
                            Log.d(TAG, "remote bye false 374");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception line 378: " + e);
                    }
                    break;
                case REMOTEOFFER:
                    // The string overload parses the JSON before the offer checks run.
                    remoteSipOffer(response);
                    break;
                case REMOTEEARLYMEDIA:
                    Log.d(TAG, "remote early media");
                    remoteEarlyMedia(response);
                    // The flag is set after forwarding, so only later REMOTEANSWERs are affected.
                    earlyMediaAvailable = true;
                    break;
                case NON_ACTION:
                    // A message with no action always goes to RequestsExecutor; an ERROR status
                    // then also ends the call.
                    RequestsExecutor.getInstance().handleResponseCalls(response);

                    Optional<String> optStatus = JSONUtiles.extractFieldIfExist(response, SipResponse.Struct.STATUS);
                    if (optStatus.isPresent()) {
                        SipResponse.Action remoteAnswerAction = SipResponse.Action.actionOf(optStatus.get());

                        if (remoteAnswerAction == SipResponse.Action.ERROR) {
                            Log.d(TAG, "ERROR Event got!");
                            remoteBye();
                            earlyMediaAvailable = false;
                        }
                    }
                    break;
                default:
                    // Other subactions use handleResponse, not the handleResponseCalls path that
                    // REMOTEANSWER and NON_ACTION use.
                    RequestsExecutor.getInstance().handleResponse(response);
                    break;
            }
        }
    }
}
