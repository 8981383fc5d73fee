/*
 * Call state for a group call, holding signaling that arrives from group members before a peer
 * connection can use it. ICE candidates are parsed and stored per sender, then added to a
 * P2PDirection's connection when drainAllCandidates is called with it. Offers and answers are kept
 * one per sender; drainOfferAnswers hands them to PeersManager.receiveOfferAnswer and then empties
 * the map. The group data is required at construction and supplies the room name reported as the
 * opponent.
 */
package im.sum.p2p.webrtcengine;

import android.graphics.drawable.Drawable;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.gson.internal.$Gson$Preconditions;

import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.JSONUtiles;
import im.sum.p2p.CallItem;
import im.sum.utils.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class GroupCallItem extends CallItem {

    private String callInitiator;
    private String sender;
    /**
     * Keyed by sender name, with several candidates allowed per sender. The synchronized wrapper
     * guards single operations, but iterating its views requires holding the multimap's own lock,
     * as drainAllCandidates does.
     */
    private Multimap<String, IceCandidate> candidateMap = Multimaps.synchronizedMultimap(HashMultimap.<String, IceCandidate>create());
    /**
     * Plain HashMap guarded by the synchronized methods. A second offer or answer from the same
     * sender replaces the first.
     */
    private Map<String, String> offerAnswerMap = new HashMap<>();
    private final GroupData groupData;

    public GroupCallItem(boolean incoming, String chatName, GroupData groupData) {
        super(incoming, chatName);
        // A null group is rejected with NullPointerException, so getGroup and getOpponent always
        // have group data to use.
        this.groupData = $Gson$Preconditions.checkNotNull(groupData);
    }

    public void addCandidate(String candidateString, String sender) {
        try {
            JSONObject candidateJSON = JSONUtiles.unescapeJSON(candidateString);
            candidateMap.put(sender, UtilsEngine.newIceCandidate(candidateJSON));
        } catch (Exception e) {
            Log.d("P2PDirection", "Exception: " + e);
        }
    }

    @Override
    public Drawable getAvatar() {
        return Resources.Avatar.GROUP;
    }

    @Override
    public synchronized void drainAllCandidates(P2PDirection direction) {
        Log.d("P2PDirection", "fullMap " + candidateMap.size());
        Log.d("P2PDirection", "whose direction " + direction.getContact());
        // For a contact with no candidates, Guava's get returns an empty live view rather than
        // null, so the loop adds nothing. Candidates stay stored after draining, so a second drain
        // for the same contact adds them again.
        Collection<IceCandidate>  candidates = candidateMap.get(direction.getContact());
        Log.d("P2PDirection", "drainAllCandidates " + candidates);
        synchronized (candidateMap) {
            if (candidates != null && candidates.size() > 0) {
                for (IceCandidate iceCandidate : candidates) {
                    direction.getPeerConnection().addIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public String getOpponent() {
        return groupData.getRoomName();
    }

    public synchronized void addOfferAnswer(String sender, String offerAnswer) {
        offerAnswerMap.put(sender, offerAnswer);
    }

    @Override
    @Deprecated
    public String getOfferAnswer() {
        return super.getOfferAnswer();
    }

    @Override
    @Deprecated
    public void setOfferAnswer(String offerAnswer) {
        super.setOfferAnswer(offerAnswer);
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public synchronized void drainOfferAnswers(PeersManager manager) {
        for(Map.Entry<String, String> entry : offerAnswerMap.entrySet()) {
            manager.receiveOfferAnswer(entry.getValue(), entry.getKey());
        }
        offerAnswerMap.clear();
    }

    public String getCallInitiator() {
        return callInitiator;
    }

    public void setCallInitiator(String callInitiator) {
        this.callInitiator = callInitiator;
    }

    public GroupData getGroup() {
        return groupData;
    }
}
