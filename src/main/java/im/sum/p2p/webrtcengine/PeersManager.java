/*
 * Runs one group call from this device, with one P2PDirection per other group member, keyed by
 * login. All directions share one PeerConnectionFactory, one local media stream and one ICE server
 * list. The constructor builds these in a fixed order and decides, for each contact, which side
 * starts the link. Incoming offers, answers, candidates and respawn signals go to the direction
 * named by their sender, and are dropped when no such direction exists. link starts every
 * direction on the calling side, while remoteDisconnect and dispose do their work on the Android
 * main thread.
 */
package im.sum.p2p.webrtcengine;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;

import im.sum.data_types.GroupData;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeersManager {

    private static final String TAG = PeersManager.class.getSimpleName();

    private final GroupData group;
    private ChannelType type;
    private AudioSource audioSources;
    private VideoSource videoSources;
    private List<String> contacts;
    private Account account;
    private CallListener uiListener;

    /**
     * Set through setCallItem. receiveOfferAnswer reads its call initiator, so it must be set
     * before a side that never called link gets its first offer or answer.
     */
    GroupCallItem callItem;

    /**
     * Contacts this side starts the link with; built once in the constructor and only read
     * afterwards.
     */
    private Set<String> contactDependencies;
    private MediaStream localMediaStream;
    private PeerConnectionFactory factory;
    private Map<String, P2PDirection> directions;
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Set only by link. While both flags are false, the first incoming offer or answer starts this
     * side's own links, and isOwnDirectionStarted stops that from happening twice.
     */
    private boolean isInitiator;
    private boolean isOwnDirectionStarted;

    public boolean isInitiator() {
        return isInitiator;
    }

    public PeersManager(ChannelType type, GroupData group, CallListener listener, Account account) {
        this.type = type;

        // The own login is removed so no direction is ever made toward this account itself.
        contacts = group.getMembers();
        contacts.remove(account.getLogin());
        this.group = group;
        this.uiListener = listener;
        this.account = account;

        // Order matters: the dependency set and ICE list must exist before createDirections reads
        // them, and the factory before the local stream is made from it. The listener is set
        // earlier so createLocalMediaStream can report the local video track.
        this.contactDependencies = createContactDependencies(contacts);
        UtilsEngine.addIceServer(account, iceServers, account.getCurrentNode());
        factory = new PeerConnectionFactory();
        createLocalMediaStream();
        createDirections();
    }

    private Set<String> createContactDependencies(List<String> contacts) {
        Set<String> lowerSet = new HashSet<>(contacts.size());
        for (String c : contacts) {
            // A contact lands in the set when this account's login sorts before it by
            // String.compareTo. For example, own login "bob" with contacts "alice" and "carol"
            // gives {carol}. When both members run this rule, exactly one of any pair marks the
            // other.
            if (account.getLogin().compareTo(c) < 0) lowerSet.add(c);
        }
        Log.d(TAG, contacts + " lowerSet:" + lowerSet);
        return lowerSet;
    }

    public void receiveOfferAnswer(String offerAnswer, String sender) {
        Log.d(TAG, sender + " receiveOfferAnswer:" + offerAnswer);
        // On a side that did not call link, the first offer or answer starts its own links. The
        // direction to the call initiator is forced to non-initiator, then each direction still
        // marked as initiator is linked.
        if (!isInitiator && !isOwnDirectionStarted) {
            isOwnDirectionStarted = true;
            P2PDirection p2PDirection = directions.get(callItem.getCallInitiator());
            if (p2PDirection != null) p2PDirection.setInitiator(false);
            for (P2PDirection p : directions.values()) {
                if (p.isInitiator()) {
                    Log.d(TAG, sender + " new init direcs:" + p);
                    p.link();
                }
            }
        }
        Optional<P2PDirection> opDirection = Optional.fromNullable(directions.get(sender));
        if (opDirection.isPresent()) {
            opDirection.get().offerAnswer(offerAnswer);
        }
    }


    public void receiveCandidate(String candidate, String sender) {
        Log.d(TAG, sender + " receiveCandidate:" + candidate);
        Optional<P2PDirection> opDirection = Optional.fromNullable(directions.get(sender));
        if (opDirection.isPresent()) {
            opDirection.get().candidate(candidate);
        }
    }

    public void link() {
        Log.d(TAG, "link");
        // Marking this side as initiator also keeps receiveOfferAnswer from starting the
        // directions a second time.
        isInitiator = true;
        for (P2PDirection p : directions.values()) {
            p.link();
        }
        Log.d(TAG, "createOffer(link) success: " + contacts + " " + isInitiator);
    }

    private void createLocalMediaStream() {
        localMediaStream = factory.createLocalMediaStream("ARDAMS");
        // A video source and track are made only for VIDEO_CALL, and the video track goes to the
        // listener before it joins the stream. The audio track is added for every call type.
        if (type == ChannelType.VIDEO_CALL) {
            VideoCapturer videoCapturer = UtilsEngine.getVideoCapture();
            MediaConstraints videoConstraints = UtilsEngine.createVideoConstraints();
            videoSources = factory.createVideoSource(videoCapturer, videoConstraints);
            VideoTrack localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSources);
            if (uiListener != null) uiListener.onLocalStream(localVideoTrack);
            localMediaStream.addTrack(localVideoTrack);
        }
        MediaConstraints constraints = UtilsEngine.createAudioConstraints();
        audioSources = factory.createAudioSource(constraints);
        AudioTrack localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSources);
        localMediaStream.addTrack(localAudioTrack);
        Log.d(TAG, "createLocalMediaStream success: ");
    }

    private void createDirections() {
        directions = new HashMap<>();
        for (String contact : contacts) {
            // Every direction gets the same factory, stream and ICE list objects. It is made an
            // initiator only when its contact is in contactDependencies.
            directions.put(contact, P2PDirectionBuilder.newBuilder(this)
                    .account(account)
                    .contact(contact)
                    .callListner(uiListener)
                    .type(type)
                    .isInitiator(contactDependencies.contains(contact))
                    .factory(factory)
                    .localMediaStrem(localMediaStream)
                    .iceServers(iceServers)
                    .build());
        }
    }


    public void reinitialization() {

    }

    public boolean isLink() {
        return hasAvailableDirections();
    }

    public void respawnSignal(MessageData data) {
        Log.d(TAG, data.getSender() + " respawnSignal:" + data);
        Optional<P2PDirection> opDirection = Optional.fromNullable(directions.get(data.getSender()));
        if (opDirection.isPresent()) {
            opDirection.get().respawnSignal(data);
        }
    }

    public String getGroupID() {
        return group.getRoomID();
    }

    public ChannelType getChannelType() {
        return type;
    }

    public void remoteDisconnect(final String sender) {
        // The work is posted to the main looper, so it runs later on the Android main thread, in
        // order with other posted work such as dispose.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the entry means later signals from this sender find no direction and
                // are dropped. onFinishCall fires only if the sender still had one.
                Optional<P2PDirection> opDirection = Optional.fromNullable(directions.remove(sender));
                if (opDirection.isPresent()) {
                    opDirection.get().remoteDisconnect();
                    uiListener.onFinishCall(sender);
                }
                // The whole call UI is closed when no directions remain or none of the remaining
                // ones is connected.
                if (directions.size() < 1 || !hasAvailableDirections()) uiListener.onDisposeUIThread(false);
            }
        });

    }

    private boolean hasAvailableDirections() {
        // Returns true at the first connected direction and false for an empty map; isLink reports
        // the same.
        for (P2PDirection p : directions.values()) {
            if (p.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public GroupData getGroup() {
        return group;
    }

    public GroupCallItem getCallItem() {
        return callItem;
    }

    public void setCallItem(GroupCallItem callItem) {
        this.callItem = callItem;
    }

    /**
     * Posted to the main looper. A local dispose first sends a group bye. The factory is disposed
     * after the directions disconnect and is then nulled, so a repeated dispose skips it and the bye.
     */
    public void dispose(final boolean isLocalDispose) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isLocalDispose && factory != null) {
                    final Signal signal = Signal.newBye()
                            .isGroup(true)
                            .group(group)
                            .type(type)
                            .build();
                    signal.execute(account.getConnections().getMessagesClient());
                }
                // Directions stay in the map after they are told to disconnect.
                for (P2PDirection p : directions.values()) {
                    p.remoteDisconnect();
                }
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
            }
        });
    }
}
