package im.sum.p2p.webrtcengine;

import android.content.Context;
import android.hardware.Camera;

import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

/**
 * Shared helpers of the call engines: ICE servers, media constraints, the camera, and the JSON
 * forms of descriptions and candidates sent as signals.
 */
public class UtilsEngine {

    private static final String TYPE = "type";
    private static final String SDP = "sdp";
    private static final String SDP_MID = "sdpMid";
    private static final String SDP_M_LINE_INDEX = "sdpMLineIndex";
    private static final String CANDIDATE = "candidate";
    private static final String SIP_LABEL = "label";
    private static final String SIP_ID = "id";
    private static final int STUN_PORT = 3478;
    private static final Pattern TYPE_PATTERN = Pattern.compile("\"type\"\\s*:\\s*\"(\\w+)\"");

    /**
     * Adds the STUN server of the node the account is connected to.
     */
    public static void addIceServer(Account account, List<PeerConnection.IceServer> iceServers, String currentNode) {
        String node = currentNode != null ? currentNode : account.getCurrentNode();
        if (node != null) {
            iceServers.add(new PeerConnection.IceServer("stun:" + node + ":" + STUN_PORT));
        }
    }

    /**
     * Offer/answer constraints: audio always, video only for video calls.
     */
    public static MediaConstraints createMediaConstraints(ChannelType type) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(type == ChannelType.VIDEO_CALL)));
        return constraints;
    }

    /**
     * A new object each time, because callers add their own entries.
     */
    public static MediaConstraints createAudioConstraints() {
        return new MediaConstraints();
    }

    public static MediaConstraints createVideoConstraints() {
        return new MediaConstraints();
    }

    /**
     * Capturer of the front camera, or of the first camera when there is no front one.
     */
    public static VideoCapturer getVideoCapture() {
        String name = "";
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            if (i == 0 || facing.equals("front")) {
                name = "Camera " + i + ", Facing " + facing + ", Orientation " + info.orientation;
            }
            if (facing.equals("front")) {
                break;
            }
        }
        return VideoCapturer.create(name);
    }

    /**
     * Reverse of toJson(SessionDescription).
     */
    public static SessionDescription newSessionDescription(JSONObject json) throws JSONException {
        return new SessionDescription(SessionDescription.Type.valueOf(json.getString(TYPE).toUpperCase()),
                json.getString(SDP));
    }

    /**
     * {"type":"offer|answer","sdp":"..."} for the messages server.
     */
    public static JSONObject toJson(SessionDescription sdp) throws JSONException {
        return toJsonWithoutEscaping(sdp);
    }

    /**
     * The same object for the SIP server, which takes the SDP text as it is.
     */
    public static JSONObject toJsonWithoutEscaping(SessionDescription sdp) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, sdp.type.name().toLowerCase());
        json.put(SDP, sdp.description);
        return json;
    }

    /**
     * Reverse of toJson(IceCandidate). The result compares by value, so buffers drop duplicates.
     */
    public static IceCandidate newIceCandidate(JSONObject json) throws JSONException {
        return new WebRTCCandidate(json.getString(SDP_MID), json.getInt(SDP_M_LINE_INDEX), json.getString(CANDIDATE));
    }

    public static JSONObject toJson(IceCandidate candidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SDP_MID, candidate.sdpMid);
        json.put(SDP_M_LINE_INDEX, candidate.sdpMLineIndex);
        json.put(CANDIDATE, candidate.sdp);
        return json;
    }

    /**
     * A candidate from the SIP server, which gives the line index as "label" and the mid as "id"
     * when it gives them at all.
     */
    public static IceCandidate newIceCandidateSip(JSONObject json) throws JSONException {
        String mid = json.has(SDP_MID) ? json.getString(SDP_MID) : json.optString(SIP_ID, "audio");
        int index = json.has(SDP_M_LINE_INDEX) ? json.getInt(SDP_M_LINE_INDEX) : json.optInt(SIP_LABEL, 0);
        return new WebRTCCandidate(mid, index, json.getString(CANDIDATE));
    }

    /**
     * The local SDP is sent as created.
     */
    public static String confSDP(String sdp) {
        return sdp;
    }

    /**
     * Reads the "type" of an offer/answer JSON text, escaped or not.
     */
    public static boolean isOffer(String offerAnswer) {
        Matcher matcher = TYPE_PATTERN.matcher(offerAnswer.replace("\\", ""));
        return matcher.find() && matcher.group(1).equalsIgnoreCase("offer");
    }

    public static boolean isOfferAnswerVideo(String offerAnswer) {
        return offerAnswer.contains("m=video");
    }

    /**
     * Takes either a signal type ("videocallcandidate") or an offer/answer JSON text.
     */
    public static ChannelType getChannelType(String s) {
        return s.startsWith("video") || isOfferAnswerVideo(s) ? ChannelType.VIDEO_CALL : ChannelType.AUDIO_CALL;
    }

    public static boolean isNotSilenceMode(Context context) {
        return SoundsPlayer.getInstance().isNotSilenceMode(context);
    }
}
