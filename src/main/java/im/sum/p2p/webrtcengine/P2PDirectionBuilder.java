/*
 * Collects the settings for one peer link of a group call and hands them to P2PDirection, whose
 * constructor receives the builder itself and reads its package-visible fields. newBuilder fixes
 * the owning PeersManager first. Every other setter just stores its value and returns the builder
 * for chaining. Nothing is checked here, so any setter that is skipped leaves its field null, or
 * false for isInitiator, when build runs.
 */
package im.sum.p2p.webrtcengine;

import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

import java.util.List;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public final class P2PDirectionBuilder {

    /**
     * Fields have package access so P2PDirection can read them straight off the builder during
     * build.
     */
    PeersManager peerManager;

    List<PeerConnection.IceServer> iceServers;

    PeerConnectionFactory factory;

    boolean isInitiator;

    String contact;

    Account account;

    ChannelType type;

    CallListener uiListener;

    MediaStream localMediaStream;

    private P2PDirectionBuilder(PeersManager peerManager) {
        this.peerManager = peerManager;
    }

    public static P2PDirectionBuilder newBuilder(PeersManager peerManager) {
        return new P2PDirectionBuilder(peerManager);
    }


    public P2PDirectionBuilder isInitiator(boolean isInitiator) {
        this.isInitiator = isInitiator;
        return this;
    }

    public P2PDirectionBuilder contact(String contact) {
        this.contact = contact;
        return this;
    }

    public P2PDirectionBuilder account(Account account) {
        this.account = account;
        return this;
    }

    public P2PDirectionBuilder type(ChannelType type) {
        this.type = type;
        return this;
    }

    public P2PDirection build() {
        return new P2PDirection(this);
    }


    public P2PDirectionBuilder callListner(CallListener uiListener) {
        this.uiListener = uiListener;
        return this;
    }

    public P2PDirectionBuilder factory(PeerConnectionFactory factory) {
        this.factory = factory;
        return this;
    }

    public P2PDirectionBuilder localMediaStrem(MediaStream localMediaStream) {
        this.localMediaStream = localMediaStream;
        return this;
    }

    public P2PDirectionBuilder iceServers(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
        return this;
    }
}
