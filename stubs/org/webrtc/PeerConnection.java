/*
 * Imitates the WebRTC library's peer connection in plain Java with no network at all. Descriptions
 * are written as text from the added streams, and ICE states are announced from what has been set.
 * The real class instead hands this work to a native engine that gathers addresses and checks
 * paths between peers.
 */
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the WebRTC peer connection (no runnable native engine is served here). It carries
 * no media but plays the signalling: offers and answers are made from the added streams, each
 * local description yields one loopback host candidate per m= line, and once both descriptions
 * and a remote candidate are in, ICE goes CHECKING then CONNECTED. All callbacks come
 * asynchronously on one signalling thread.
 */
public class PeerConnection {

    private static final String TAG = "PeerConnection";

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "signaling");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = randomText(8);
    private final String pwd = randomText(24);
    private final String fingerprint;
    private final int port = 50000 + RANDOM.nextInt(10000);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;
    private boolean gathered;
    private MediaStream remoteStream;

    PeerConnection(Observer observer) {
        this.observer = observer;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = sb.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, SessionDescription.Type.ANSWER);
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        localDescription = sdp;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                if (!gathered) {
                    gathered = true;
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    List<String> kinds = kinds(sdp.description);
                    for (int i = 0; i < kinds.size(); i++) {
                        // Every candidate has the same loopback address and this connection's
                        // random port. The real library gathers candidates from the device's
                        // network interfaces and any configured ICE servers.
                        observer.onIceCandidate(new IceCandidate(kinds.get(i), i,
                                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
                    }
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        remoteDescription = sdp;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                if (remoteStream == null) {
                    remoteStream = remoteStream(sdp.description);
                    observer.onAddStream(remoteStream);
                }
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        post(new Runnable() {
            @Override
            public void run() {
                remoteCandidates.add(candidate);
                checkConnected();
            }
        });
        // Returns true whenever the connection is not closed, and never looks at the candidate
        // itself. The real class passes the candidate to its native engine.
        return !closed;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    /**
     * Closes the connection; the observer hears CLOSED last.
     */
    public void dispose() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        iceState = IceConnectionState.CLOSED;
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    observer.onSignalingChange(SignalingState.CLOSED);
                    observer.onIceConnectionChange(IceConnectionState.CLOSED);
                } catch (Throwable t) {
                    Log.e(TAG, "observer failed", t);
                }
            }
        });
    }

    private void create(final SdpObserver sdpObserver, final MediaConstraints constraints,
                        final SessionDescription.Type type) {
        post(new Runnable() {
            @Override
            public void run() {
                if (type == SessionDescription.Type.ANSWER && remoteDescription == null) {
                    sdpObserver.onCreateFailure("No remote offer to answer");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(type, buildSdp(type, constraints)));
            }
        });
    }

    /**
     * Runs on the signalling thread after both descriptions and a remote candidate are in.
     */
    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            // Goes from CHECKING to CONNECTED at once, with no connectivity check and no packet
            // sent. Real ICE connects only after a check between candidates succeeds.
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /**
     * Runs the task on the signalling thread unless the connection is closed by then.
     */
    private void post(final Runnable task) {
        SIGNALING.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "observer failed", t);
                }
            }
        });
    }

    /**
     * An offer has m=audio, plus m=video for a local video track or when video is asked for; an
     * answer has the m= lines of the remote offer.
     */
    private String buildSdp(SessionDescription.Type type, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        if (type == SessionDescription.Type.ANSWER) {
            kinds.addAll(kinds(remoteDescription.description));
        } else {
            kinds.add("audio");
            boolean video = constraints != null && constraints.isTrue("OfferToReceiveVideo");
            for (MediaStream stream : localStreams) {
                video |= !stream.videoTracks.isEmpty();
            }
            if (video) {
                kinds.add("video");
            }
        }
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(Math.abs(ufrag.hashCode())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            boolean audio = "audio".equals(kind);
            List<String> msids = new ArrayList<>();
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    msids.add(stream.label + " " + track.id);
                }
            }
            // Each m= line offers exactly one codec: opus for audio, VP8 for anything else.
            // Descriptions from the real engine list many codecs and many more attributes.
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "100").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(kind).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(type == SessionDescription.Type.OFFER ? "actpass" : "active").append("\r\n")
                    .append(msids.isEmpty() ? "a=recvonly" : "a=sendrecv").append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:100 VP8/90000").append("\r\n");
            for (String msid : msids) {
                sdp.append("a=msid:").append(msid).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<String> kinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        return kinds;
    }

    /**
     * The remote stream: one track per remote m= line that sends, named from its a=msid line if it
     * has one.
     */
    private static MediaStream remoteStream(String sdp) {
        String label = "default";
        // Unlike the real engine, which negotiates media, the remote stream here is read only from
        // the text of the remote description.
        List<String[]> media = new ArrayList<>(); // kind, track id, "" when it does not send
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media.add(new String[]{line.substring(2).split(" ")[0], null, null});
            } else if (media.isEmpty()) {
                continue;
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                label = parts[0];
                if (parts.length > 1) {
                    media.get(media.size() - 1)[1] = parts[1];
                }
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                media.get(media.size() - 1)[2] = "";
            }
        }
        MediaStream stream = new MediaStream(label);
        for (int i = 0; i < media.size(); i++) {
            String[] m = media.get(i);
            if (m[2] != null) {
                continue;
            }
            String id = m[1] != null ? m[1] : label + "_" + m[0] + i;
            if ("audio".equals(m[0])) {
                stream.addTrack(new AudioTrack(id));
            } else if ("video".equals(m[0])) {
                stream.addTrack(new VideoTrack(id));
            }
        }
        return stream;
    }

    private static String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
