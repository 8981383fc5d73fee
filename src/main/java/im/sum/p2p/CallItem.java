/*
 * Holds one call's history record and its pending signaling data: direction, timestamps, outcome
 * state, channel type, opponent, display data, and ICE candidates buffered until a peer connection
 * exists. Candidate strings enter through addCandidate, which parses them into IceCandidate
 * objects. drainAllCandidates later hands those objects to the engine's peer connection and
 * empties the parsed set. endCall sets the outcome through setState, based on isIncoming and on
 * whether a start time exists. The item moves between Android components as a Parcelable, written
 * and read field by field in one fixed order, and it sorts newest first by start time.
 */
package im.sum.p2p;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Sets;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.VoiceMessage;
import im.sum.data_types.api.JSONUtiles;
import im.sum.notifications.VoiceMessagePlayer;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.P2PDirection;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.R;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.Period;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class CallItem implements Parcelable, Comparable<CallItem> {
    /**
     * Rebuilds items from a parcel through the protected constructor, which must read fields in
     * the same order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<CallItem> CREATOR = new Parcelable.Creator<CallItem>() {
        public CallItem createFromParcel(Parcel source) {
            return new CallItem(source);
        }

        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };
    private int id;
    private boolean isIncoming;
    private boolean isFinished;
    private boolean isStarted;
    private boolean isPushed;
    private boolean isFast;
    private boolean isMissed;
    private boolean isSip;
    private boolean iCanceledCall;
    private Date start;
    private Date end;
    private String opponent;
    private String displayName;
    private String offerAnswer;
    /**
     * Starts as an empty string, only setCallTime changes it, and it is carried through parcels.
     */
    private String callTime = "";
    /**
     * Parsed candidates waiting for drainAllCandidates. The set is concurrent so that signaling
     * threads can add while draining removes, without a ConcurrentModificationException.
     */
    private Set<IceCandidate> candidates = Sets.newConcurrentHashSet();
    /**
     * Raw candidate strings in arrival order, kept even when parsing fails. Draining does not
     * remove them; only clearCandidates does.
     */
    private Queue<String> drainList = new ConcurrentLinkedQueue<>();
    private CallState state;
    private ChannelType channelType;
    private Contact contact;
    private VoiceMessage voiceMessage;
    private VoiceMessagePlayer voiceMessagePlayer;
    private CallType type;

    /**
     * Reads fields in exactly the order writeToParcel writes them, with -1 marking a null date or
     * enum. Enums are restored by ordinal, so reordering the constants of CallState, CallType or
     * ChannelType changes what a parcel decodes to. Contact, candidates, voice message fields, id
     * and iCanceledCall are not carried, so they come back null, empty, zero or false.
     */
    protected CallItem(Parcel in) {
        long tmpStart = in.readLong();
        this.start = tmpStart == -1 ? null : new Date(tmpStart);
        long tmpEnd = in.readLong();
        this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
        this.callTime = in.readString();
        this.opponent = in.readString();
        this.isIncoming = in.readByte() != 0;
        this.offerAnswer = in.readString();
        int tmpState = in.readInt();
        this.state = tmpState == -1 ? null : CallState.values()[tmpState];
        this.isFinished = in.readByte() != 0;
        int tmpType =  in.readInt();
        this.type = tmpType == -1 ? null : CallType.values()[tmpType];
        int tmpChannelType = in.readInt();
        this.channelType = tmpChannelType == -1 ? null : ChannelType.values()[tmpChannelType];
        this.isPushed = in.readByte() != 0;
        this.isFast = in.readByte() != 0;
        this.isMissed = in.readByte() != 0;
        this.isStarted = in.readByte() != 0;
        this.isSip = in.readByte() != 0;
        this.displayName = in.readString();
    }

    /**
     * Both public constructors stamp start with the current time, so getWhen and endCall see a
     * non-null start unless setStart(null) or a parcel sets it otherwise.
     */
    public CallItem(boolean isIncoming) {
        setIncoming(isIncoming);
        this.start = new Date();
    }

    public CallItem(boolean isIncoming, String opponent) {
        setIncoming(isIncoming);
        this.opponent = opponent;
        this.start = new Date();
    }

    public void setVoiceMessage(VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessagePlayer(VoiceMessagePlayer voiceMessagePlayer) {
        this.voiceMessagePlayer = voiceMessagePlayer;
    }

    public VoiceMessagePlayer getVoiceMessagePlayer() {
        return voiceMessagePlayer;
    }

    public boolean isMissed() {
        return isMissed;
    }

    /**
     * Only the first call takes effect: it moves start to the moment the call connected, and later
     * calls leave it unchanged.
     */
    public void startCall() {
        if (!isStarted) {
            isStarted = true;
            start = new Date();
        }
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    /**
     * Builds a relative label from the Joda Period between start and now, testing the largest unit
     * first. Example: start 1 day 3 hours ago gives days 1, which yields the yesterday string.
     * Start 4 days ago gives 4 followed by the ds string, and 40 seconds ago gives 40 followed by
     * the s string. Anything a week or older shows the day-month date. Requires a non-null start.
     */
    public String getWhen() {
        String what = "";
        Date now = new Date();
        Period period = new Period(start.getTime(), now.getTime());
        if (period.getYears() > 0) {
            what += Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getMonths() > 0) {
            what += Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getWeeks() > 0) {
            what += Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getDays() > 1) {
            what += period.getDays() + SUMApplication.app().getString(R.string.ds);
        } else if (period.getDays() == 1) {
            what += SUMApplication.app().getString(R.string.yesterday);
        } else if (period.getHours() > 0) {
            what += period.getHours() + SUMApplication.app().getString(R.string.h);
        } else if (period.getMinutes() > 0) {
            what += period.getMinutes() + SUMApplication.app().getString(R.string.m);
        } else {
            what += period.getSeconds() + SUMApplication.app().getString(R.string.s);
        }

        return what;
    }

    /**
     * Marks the call finished and fixes its outcome. An existing start counts as success and sets
     * end. A null start is replaced by now and recorded as missed for incoming or ignored for
     * outgoing calls.
     */
    public void endCall() {
        isFinished = true;

        if (start != null) {
            end = new Date();
            setState(true);
        } else {
            start = new Date();
            setState(false);
        }
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setOpponent(String opponent) {
        this.opponent = opponent;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean incoming) {
        isIncoming = incoming;
    }

    public String getOfferAnswer() {
        return offerAnswer;
    }

    public void setOfferAnswer(String offerAnswer) {
        this.offerAnswer = offerAnswer;
    }

    /**
     * Stores the raw string first, then unescapes it to JSON and converts it to an IceCandidate.
     * Any parsing exception is discarded, so a malformed candidate stays only in drainList.
     */
    public void addCandidate(String candidate) {
        try {
            drainList.add(candidate);

            JSONObject jCandidate = JSONUtiles.unescapeJSON(candidate);
            candidates.add(UtilsEngine.newIceCandidate(jCandidate));
        } catch (Exception e) {

        }
    }

    /**
     * Hands each buffered candidate to the engine's peer connection and removes it, leaving the
     * set empty for candidates that arrive later. The engine must be a SipRTCEngine or a
     * WebRTCEngine, otherwise the cast throws, and its peer connection must already exist.
     */
    public void drainAllCandidates(Enginable callEngine) {
        Log.d("WebRTCEngine", "drainAllCandidates " + candidates.size() + " " + drainList.size());
        if (candidates.size() > 0) {

            for (Iterator<IceCandidate> iterator = candidates.iterator(); iterator.hasNext();) {
                IceCandidate i = iterator.next();
                Log.d("WebRTCEngine", "drain: " + i.sdp);
                (callEngine instanceof SipRTCEngine ? ((SipRTCEngine) callEngine).getPeerConnection()
                        : ((WebRTCEngine) callEngine).getPeerConnection()).addIceCandidate(i);

                iterator.remove();
            }
        }
    }

    public CallState getState() {
        return state;
    }

    /**
     * Maps direction and outcome to a state. Success gives INCOME_SUCCEED or OUTCOME_SUCCEED.
     * Failure gives INCOME_MISSED for incoming calls and OUTCOME_IGNORED for outgoing ones.
     */
    public void setState(boolean success) {
        if (success) {
            if (isIncoming) {
                state = CallState.INCOME_SUCCEED;
            } else {
                state = CallState.OUTCOME_SUCCEED;
            }
        } else if (isIncoming) {
            state = CallState.INCOME_MISSED;
        } else {
            state = CallState.OUTCOME_IGNORED;
        }
    }

    public boolean isFast() {
        return isFast;
    }

    public void setFast(boolean fast) {
        isFast = fast;
    }

    public void drainAllCandidates(P2PDirection p2PollView) {
    }

    /**
     * Negates the Date order so later calls sort first. If either start is null, the two items
     * count as equal.
     */
    @Override
    public int compareTo(CallItem another) {
        if (start != null && another.getStart() != null) {
            return start.compareTo(another.getStart())*-1;
        } else {
            return 0;
        }
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public String toString() {
        return "CallItem{" +
                "start=" + start +
                ", end=" + end +
                ", opponent='" + opponent + '\'' +
                ", isIncoming=" + isIncoming +
                ", state=" + state +
                ", isFinished=" + isFinished +
                ", contact=" + contact +
                ", channelType=" + channelType +
                ", isPushed=" + isPushed +
                ", isFast=" + isFast +
                ", getOfferAnswer=" + getOfferAnswer() +
                '}';
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Falls back to the shared small undefined avatar when no contact is attached, as happens
     * after unparcelling.
     */
    public Drawable getAvatar() {
        if (contact == null) {
            return Resources.Avatar.SMALL_UNDEFINED;
        }
        return contact.getAvatar();
    }

    public boolean isContactAdded() {
        return contact != null;
    }

    /**
     * Call outcomes, each bound to the drawable resource used as its icon. OUTCOME_IGNORED reuses
     * the outgoing icon.
     */
    public enum CallState {
        INCOME_SUCCEED(R.drawable.call_income),
        OUTCOME_SUCCEED(R.drawable.call_out),
        INCOME_MISSED(R.drawable.call_missed),
        OUTCOME_IGNORED(R.drawable.call_out);


        private int resourcesID;

        CallState(int resourcesID) {
            this.setResourcesID(resourcesID);
        }

        public int getResourcesID() {
            return resourcesID;
        }

        public void setResourcesID(int resourcesID) {
            this.resourcesID = resourcesID;
        }
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public boolean isPushed() {
        return isPushed;
    }

    public void setPushed(boolean pushed) {
        isPushed = pushed;
    }

    /**
     * Empties both the parsed set and the raw string queue; this is the only place drainList is
     * cleared.
     */
    public synchronized void clearCandidates() {
        candidates.clear();
        drainList.clear();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Prefers an explicitly set name, then the attached contact's name, then the opponent string.
     */
    public String getDisplayName() {
        if (displayName == null && contact != null) {
            return contact.getDisplayName();
        } else if (displayName != null) {
            return displayName;
        } else {
            return opponent;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isiCanceledCall() {
        return iCanceledCall;
    }

    public void setiCanceledCall(boolean iCanceledCall) {
        this.iCanceledCall = iCanceledCall;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public CallType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here and the read order in the parcel constructor must stay identical. Null
     * dates and null enums are written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.start != null ? this.start.getTime() : -1);
        dest.writeLong(this.end != null ? this.end.getTime() : -1);
        dest.writeString(this.callTime);
        dest.writeString(this.opponent);
        dest.writeByte(this.isIncoming ? (byte) 1 : (byte) 0);
        dest.writeString(this.offerAnswer);
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
        dest.writeByte(this.isFinished ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.channelType != null ? channelType.ordinal() : -1);
        dest.writeByte(this.isPushed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFast ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMissed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStarted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSip ? (byte) 1 : (byte) 0);
        dest.writeString(this.displayName);
    }

    public boolean isDisplayNameExist() {
        return displayName != null;
    }
}
