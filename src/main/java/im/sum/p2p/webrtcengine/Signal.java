/*
 * Builds one outgoing signalling request and sends it through the client given to execute. Each of
 * five builders feeds its own constructor. Every constructor picks, by isGroup, between a direct
 * SendDataRequest to one login and a SendDataGroupsRequest for the group's room. Candidates and
 * session descriptions travel as JSON, while bye, respawn and update carry only the group member
 * list on the group path. The request is created entirely in the constructor and kept in signal,
 * so each execute sends that same request again.
 */
package im.sum.p2p.webrtcengine;

import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.groups.request.SendDataGroups;
import im.sum.data_types.api.groups.request.SendDataGroupsRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.p2p.engine.ChannelType;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class Signal {


    /**
     * Needed only on the group path, where its room ID and member list go into the request.
     */
    GroupData group;

    /**
     * Signal type string supplied by CandidateBuilder and written into the candidate request.
     */
    String type;

    String users;

    boolean isGroup;

    AbstractJMessage signal;

    ChannelType channelType;

    JSONObject iceCandidate;

    /**
     * Builder fields are copied first because both request paths below read them.
     */
    private Signal(CandidateBuilder builder) {

        iceCandidate = builder.iceCandidate;
        users = builder.users;
        type = builder.type;
        isGroup = builder.isGroup;
        group = builder.group;

        // Direct path: a generic signal addressed to users with the given type, with the candidate
        // JSON placed as both the my and the opponent value of the payload.
        if (!isGroup) {
            SendDataRequest candidateRequest = SendDataRequest.genericSignal(users, type);
            SendData candidateData = new SendData();
            candidateData.setType(type);
            candidateData.setMy(iceCandidate);
            candidateData.setOpponent(iceCandidate);
            candidateRequest.setData(candidateData);
            signal = candidateRequest;
        } else {
            SendDataGroupsRequest candidateRequest = new SendDataGroupsRequest();
            candidateRequest.setRoomId(group.getRoomID());
            candidateRequest.setType(type);
            SendDataGroups data = new SendDataGroups();
            data.setOnlyFor(users, iceCandidate, group.getMembers());
            candidateRequest.setData(data);
            signal = candidateRequest;
        }
    }


    private Signal(OfferAnswerBuilder builder) {

        this.isGroup = builder.isGroup;
        this.group = builder.group;
        this.channelType = builder.type;
        this.users = builder.users;

        if (!builder.isGroup) {

            JSONObject jOfferAnswer = builder.sdp;
            // The receiver is set as a request parameter rather than through genericSignal, and
            // the same SDP JSON fills both my and opponent.
            SendDataRequest offerAnswerRequest = new SendDataRequest();
            offerAnswerRequest.setParameters(SendDataRequest.Struct.RECEIVER, builder.users);
            SendData offerAnswerData = new SendData();

            // The OFFER or ANSWER constant is chosen from the type of the original
            // SessionDescription, so sessionDescription must be called before build on either
            // path.
            if (builder.orig.type == SessionDescription.Type.OFFER) {
                offerAnswerData.setType(builder.type.OFFER);
            } else {
                offerAnswerData.setType(builder.type.ANSWER);
            }
            offerAnswerData.setMy(jOfferAnswer);
            offerAnswerData.setOpponent(jOfferAnswer);
            offerAnswerRequest.setData(offerAnswerData);
            signal = offerAnswerRequest;
        } else {
            SendDataGroupsRequest offerAnswerRequest = new SendDataGroupsRequest();
            offerAnswerRequest.setRoomId(group.getRoomID());
            offerAnswerRequest.setType(type);
            if (builder.orig.type == SessionDescription.Type.OFFER) {
                offerAnswerRequest.setType(builder.type.OFFER);
            } else {
                offerAnswerRequest.setType(builder.type.ANSWER);
            }
            SendDataGroups data = new SendDataGroups();
            data.setOnlyFor(users, builder.sdp, group.getMembers());
            offerAnswerRequest.setData(data);
            signal = offerAnswerRequest;
        }
    }

    public Signal(ByeBuilder byeBuilder) {
        this.isGroup = byeBuilder.isGroup;
        this.group = byeBuilder.group;
        this.channelType = byeBuilder.type;
        this.users = byeBuilder.conact;
        // A group bye puts every group member in the payload. Otherwise a generic BYE signal is
        // addressed to a single login.
        if (byeBuilder.isGroup) {
            SendDataGroupsRequest byeRequest = new SendDataGroupsRequest();
            byeRequest.setRoomId(group.getRoomID());
            byeRequest.setType(channelType.BYE);
            SendDataGroups data = new SendDataGroups(group.getMembers());
            byeRequest.setData(data);
            this.signal = byeRequest;
        } else {
            this.signal = SendDataRequest.genericSignal(users, channelType.BYE);
        }
    }


    /**
     * Same shape as the bye constructor, with the RESPAWN type.
     */
    public Signal(RespawnBuilder builder) {
        this.isGroup = builder.isGroup;
        this.group = builder.group;
        this.channelType = builder.type;
        this.users = builder.conact;
        if (builder.isGroup) {
            SendDataGroupsRequest byeRequest = new SendDataGroupsRequest();
            byeRequest.setRoomId(group.getRoomID());
            byeRequest.setType(channelType.RESPAWN);
            SendDataGroups data = new SendDataGroups(group.getMembers());
            byeRequest.setData(data);
            this.signal = byeRequest;
        } else {
            this.signal = SendDataRequest.genericSignal(users, channelType.RESPAWN);
        }
    }


    /**
     * Same shape again, with the UPDATE type.
     */
    public Signal(UpdateBuilder builder) {
        this.isGroup = builder.isGroup;
        this.group = builder.group;
        this.channelType = builder.type;
        this.users = builder.conact;
        if (builder.isGroup) {
            SendDataGroupsRequest byeRequest = new SendDataGroupsRequest();
            byeRequest.setRoomId(group.getRoomID());
            byeRequest.setType(channelType.UPDATE);
            SendDataGroups data = new SendDataGroups(group.getMembers());
            byeRequest.setData(data);
            this.signal = byeRequest;
        } else {
            this.signal = SendDataRequest.genericSignal(users, channelType.UPDATE);
        }
    }

    public static ByeBuilder newBye() {
        return new ByeBuilder();
    }

    public static CandidateBuilder newCandidate() {
        return new CandidateBuilder();
    }

    public static OfferAnswerBuilder newOfferAnswer() {
        return new OfferAnswerBuilder();
    }

    public static RespawnBuilder newRespawn() {
        return new RespawnBuilder();
    }

    public static UpdateBuilder newUpdate() {
        return new UpdateBuilder();
    }

    /**
     * Nothing is rebuilt, so repeated calls resend the request made in the constructor.
     */
    public void execute(BaseClient messagesClient) {
        signal.execute(messagesClient);
    }

    /**
     * For this builder and the update and bye builders, unset fields keep their defaults: isGroup
     * is false and the direct path is taken unless isGroup(true) is called.
     */
    public static class RespawnBuilder {
        private ChannelType type;
        private boolean isGroup;
        private GroupData group;
        private String conact;

        public RespawnBuilder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public RespawnBuilder group(GroupData group) {
            this.group = group;
            return this;
        }

        public RespawnBuilder type(ChannelType type) {
            this.type = type;
            return this;
        }

        public Signal build() {
            return new Signal(this);
        }
    }

    public static class UpdateBuilder {
        private ChannelType type;
        private boolean isGroup;
        private GroupData group;
        private String conact;

        public UpdateBuilder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public UpdateBuilder group(GroupData group) {
            this.group = group;
            return this;
        }

        public UpdateBuilder type(ChannelType type) {
            this.type = type;
            return this;
        }

        public Signal build() {
            return new Signal(this);
        }
    }

    /**
     * PeersManager.dispose uses this builder for the group bye sent on a local hangup.
     */
    public static class ByeBuilder {
        private ChannelType type;
        private boolean isGroup;
        private GroupData group;
        private String conact;

        public ByeBuilder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public ByeBuilder group(GroupData group) {
            this.group = group;
            return this;
        }

        public ByeBuilder type(ChannelType type) {
            this.type = type;
            return this;
        }

        public Signal build() {
            return new Signal(this);
        }
    }

    /**
     * users is the receiver login on the direct path and the only-for recipient on the group path.
     */
    public static class OfferAnswerBuilder {
        private boolean isGroup;
        private GroupData group;
        private ChannelType type;
        private String users;
        private JSONObject sdp;
        private SessionDescription orig;

        public OfferAnswerBuilder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public OfferAnswerBuilder sessionDescription(SessionDescription origSdp) {
            try {
                this.orig = origSdp;
                // The original description is kept for its OFFER or ANSWER type, and its JSON form
                // becomes the payload. A JSONException from the conversion is rethrown as a
                // RuntimeException.
                this.sdp = UtilsEngine.toJson(origSdp);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        public OfferAnswerBuilder users(String username) {
            this.users = username;
            return this;
        }

        public Signal build() {
            return new Signal(this);
        }

        public OfferAnswerBuilder type(ChannelType type) {
            this.type = type;
            return this;
        }

        public OfferAnswerBuilder group(GroupData group) {
            this.group = group;
            return this;
        }
    }


    /**
     * Reachable only through newCandidate, since the constructor is private.
     */
    public static final class CandidateBuilder {
        private JSONObject iceCandidate;
        private boolean isGroup;
        private GroupData group;
        private String users;
        private String type;

        private CandidateBuilder() {
        }


        public Signal build() {
            return new Signal(this);
        }

        public CandidateBuilder iceCandidate(IceCandidate iceCandidate) {
            try {
                this.iceCandidate = UtilsEngine.toJson(iceCandidate);
            } catch (JSONException e) {
                new RuntimeException(e);
            }
            return this;
        }

        public CandidateBuilder users(String users) {
            this.users = users;
            return this;
        }

        /**
         * Unlike the ChannelType taken by the other builders, this type is a plain string written
         * as-is into the request.
         */
        public CandidateBuilder type(String type) {
            this.type = type;
            return this;
        }

        public CandidateBuilder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public CandidateBuilder group(GroupData group) {
            this.group = group;
            return this;
        }
    }
}
