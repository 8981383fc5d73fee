/*
 * An IceCandidate with value equality, plus a helper that reads the candidate type out of a
 * candidate line.
 */
package im.sum.p2p.webrtcengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.IceCandidate;

public class WebRTCCandidate extends IceCandidate{

    public static final Pattern TYPE_PATTERN = Pattern.compile("(host|relay|srflx)");

    public WebRTCCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        super(sdpMid, sdpMLineIndex, sdp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, a plain IceCandidate never equals a WebRTCCandidate,
        // even with the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        IceCandidate that = (IceCandidate) o;

        if (sdpMLineIndex != that.sdpMLineIndex) return false;
        if (sdpMid != null ? !sdpMid.equals(that.sdpMid) : that.sdpMid != null) return false;
        return !(sdp != null ? !sdp.equals(that.sdp) : that.sdp != null);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields equals compares, so equal candidates share a hash.
        int result = sdpMid != null ? sdpMid.hashCode() : 0;
        result = 31 * result + sdpMLineIndex;
        result = 31 * result + (sdp != null ? sdp.hashCode() : 0);
        return result;
    }

    public static String extractType(String candidate) {
        // find returns the first host, relay or srflx anywhere in the string. For example, "...
        // typ srflx raddr ..." gives "srflx", and null comes back when none appears.
        Matcher matcher = TYPE_PATTERN.matcher(candidate);
        return matcher.find() ? matcher.group(0) : null;
    }
}
