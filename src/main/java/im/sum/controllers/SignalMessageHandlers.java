/*
 * Routes incoming call signaling messages by their type string to handlers that forward them to a
 * peer-to-peer call controller. The constructor builds an immutable map from 24 type names to
 * handlers. callDataHandle picks the group or one-to-one controller for each message, stores it in
 * the shared callController field, and then looks up and runs the matching handler. Handlers read
 * callController when they run, so they work only after callDataHandle has set it. Audio and video
 * variants share a handler except for update, respawn, pause and resume, which pass a channel type
 * or call separate methods.
 */
package im.sum.controllers;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.controllers.AbstractP2PController;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.Map;

public class SignalMessageHandlers {

    private static final String TAG = SignalMessageHandlers.class.getSimpleName();
    private final Account account;
    private AbstractP2PController callController;
    /**
     * Filled once in the constructor. ImmutableMap.Builder.build throws on a duplicate key, so
     * each type string may be put only once. A type that is not a key, or a null type, makes get
     * return null.
     */
    private Map<String, SignalingEvent> SIGNALING_MAP;

    public SignalMessageHandlers(Account account) {
        this.account = account;

        // Each put calls a factory that makes a fresh handler. The handlers hold no state of their
        // own and reach callController through the enclosing instance.
        SIGNALING_MAP = new ImmutableMap.Builder<String, SignalingEvent>()
                .put("videocallupdate", videoUpdate())
                .put("audiocallupdate", audioUpdate())
                .put("videocallanswer", offerOrAnswer())
                .put("videocalloffer", offerOrAnswer())
                .put("audiocallanswer", offerOrAnswer())
                .put("audiocalloffer", offerOrAnswer())
                .put("videocallcandidate", candidate())
                .put("audiocallcandidate", candidate())
                .put("videocallbye", bye())
                .put("audiocallbye", bye())
                .put("videocallready", ready())
                .put("audiocallready", ready())
                .put("videocallrespawn", videoRespawn())
                .put("audiocallrespawn", audioRespawn())
                .put("audiocallmissed", missedCall())
                .put("videocallmissed", missedCall())
                .put("audiocallstart", inform())
                .put("audiocallend", inform())
                .put("videocallstart", inform())
                .put("videocallend", inform())
                .put("audiocallpause", audioPause())
                .put("videocallpause", videoPause())
                .put("audiocallresume", audioResume())
                .put("videocallresume", videoResume())
                .build();
    }

    /**
     * Start and end notices are only logged. Because they still have map entries, callDataHandle
     * reports them as handled and returns true.
     */
    private SignalingEvent inform() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                Log.d(TAG, "inform (ignoring signal): " + signal);
            }
        };
    }

    private SignalingEvent audioPause() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.audioPause();
            }
        };
    }

    private SignalingEvent audioResume() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.audioResume();
            }
        };
    }

    private SignalingEvent videoPause() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.videoPause();
            }
        };
    }

    private SignalingEvent videoResume() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.videoResume();
            }
        };
    }

    private SignalingEvent audioRespawn() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.respawn(signal, ChannelType.AUDIO_CALL);
            }
        };
    }

    private SignalingEvent videoRespawn() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.respawn(signal, ChannelType.VIDEO_CALL);
            }
        };
    }

    private SignalingEvent ready() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.ready(signal);
            }
        };
    }

    private SignalingEvent bye() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.remoteCallDisconnect(signal);
            }
        };
    }

    private SignalingEvent candidate() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                // The message body goes through JSONUtiles.decode before it reaches the
                // controller, and the whole message is passed along with it.
                String candidate = JSONUtiles.decode(signal.getMessage());
                callController.receiveCallCandidate(candidate, signal);
            }
        };
    }

    /**
     * Offers and answers, audio or video, all go to incomingCall. This handler does not tell them
     * apart; the controller receives the full message, including its type.
     */
    private SignalingEvent offerOrAnswer() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                String candidate = JSONUtiles.decode(signal.getMessage());
                callController.incomingCall(candidate, signal);
            }
        };
    }

    private SignalingEvent audioUpdate() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.update(signal, ChannelType.AUDIO_CALL);
            }
        };
    }

    private SignalingEvent videoUpdate() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.update(signal, ChannelType.VIDEO_CALL);
            }
        };
    }

    private SignalingEvent missedCall() {
        return new SignalingEvent() {
            @Override
            public void onSignal(MessageData signal) {
                callController.missedCall(signal);
            }
        };
    }

    /**
     * Returns true only when the type had a map entry and that handler has run. Returns false for
     * any other type, and no handler runs in that case.
     */
    public boolean callDataHandle(MessageData message) {
        // This is set on every call, before the lookup, because the handlers read this field
        // rather than taking a controller argument. A group message switches all handlers to the
        // group controller until the next call sets the field again.
        callController = message.isGroupData() ? account.getGroupP2PController() : account.getP2PController();
        boolean hasSignal;

        String type = message.getType();
        Optional<SignalingEvent> opSignal = Optional.fromNullable(SIGNALING_MAP.get(type));
        if (opSignal.isPresent()) {
            opSignal.get().onSignal(message);
            hasSignal = true;
        } else {
            hasSignal = false;
        }

        return hasSignal;
    }

    /**
     * One callback per message type. It is package-private and is implemented only by the
     * factories above.
     */
    interface SignalingEvent {
        void onSignal(MessageData signal);
    }

}
