/*
 * Carries the parameters of a call launch: built once from Intent extras through fromIntent, or
 * rebuilt from a Parcel through CREATOR, so it can be passed between Android components. The
 * fields are final except sources. Small helpers derive flags from the payload and room, and
 * getCallItem turns the argument into a CallItem with opponent, channel, contact and call type.
 */
package fm.android.conference.webrtc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import im.sum.notifications.Payload;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.SUMApplication;

public class CallArgument implements Parcelable {
    public static String TAG = CallArgument.class.getCanonicalName();

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<CallArgument> CREATOR = new Parcelable.Creator<CallArgument>() {
        @Override
        public CallArgument createFromParcel(Parcel source) {
            return new CallArgument(source);
        }

        @Override
        public CallArgument[] newArray(int size) {
            return new CallArgument[size];
        }
    };
    public final boolean isFromBackground;
    public final String roomID;
    public final String receiver;
    public final String sender;
    public final Payload payload;
    public final ChannelType callType;
    public final boolean isMyCall;
    public final boolean isPushCall;
    public final String user;
    public final boolean isSipCall;
    public final String uuid;
    public final boolean removeCallAfterFinish;
    public final boolean acceptNow;
    /**
     * Only mutable field, so it can be adjusted after construction.
     */
    public String sources;


    /**
     * Absent extras become null for strings and objects and false for booleans.
     */
    private CallArgument(Intent intent) {

        roomID = intent.getStringExtra("GROUP_ROOM_ID");
        payload = intent.getParcelableExtra("PAYLOAD");
        user = intent.getStringExtra("USER_LOGIN");
        isMyCall = intent.getBooleanExtra("MyCall", false);
        sender = intent.getStringExtra("USER_LOGIN");
        receiver = intent.getStringExtra("RECEIVER_LOGIN");
        // Throws ClassCastException if the extra holds a different Serializable type.
        callType = (ChannelType) intent.getSerializableExtra("CALL_TYPE");
        isPushCall = intent.getBooleanExtra("PUSH_CALL", false);
        isFromBackground = intent.getBooleanExtra("OPENED_FROM_BACKGROUND", false);
        sources = intent.getStringExtra("fm.android.conference.webrtc.CallArgument.SOURCES");
        isSipCall = intent.getBooleanExtra("SIP_CALL", false);
        uuid = intent.getStringExtra("SIP_UUID");
        removeCallAfterFinish = intent.getBooleanExtra("remove_account_after_call", false);
        acceptNow = intent.getBooleanExtra("accept_call_now", false);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other.
     */
    protected CallArgument(Parcel in) {
        isFromBackground = in.readByte() != 0;
        roomID = in.readString();
        receiver = in.readString();
        sender = in.readString();
        payload = in.readParcelable(Payload.class.getClassLoader());
        int tmpCallType = in.readInt();
        // -1 marks a null callType; other values index ChannelType.values(), so reordering that
        // enum changes what stored ordinals mean.
        callType = tmpCallType == -1 ? null : ChannelType.values()[tmpCallType];
        isMyCall = in.readByte() != 0;
        isPushCall = in.readByte() != 0;
        user = in.readString();
        isSipCall = in.readByte() != 0;
        uuid = in.readString();
        removeCallAfterFinish = in.readByte() != 0;
        acceptNow = in.readByte() != 0;
        sources = in.readString();
    }

    public static CallArgument fromIntent(Intent intent) {
        // A null intent fails here with NullPointerException before any extra is read.
        return new CallArgument(Preconditions.checkNotNull(intent));
    }

    public boolean isPushedCall() {
        // Depends only on the payload reporting it was pushed; the isPushCall flag is not
        // consulted.
        return this.payload != null && !this.payload.isNotPushed();
    }

    public boolean hasGroup() {
        return this.roomID != null;
    }

    public boolean hasPayload() {
        return this.payload != null;
    }

    public boolean isFromBackground() {
        return this.isFromBackground;
    }

    public String getUser() {
        return isMyCall ? user : sender;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("roomID", roomID).add("receiver", receiver)
                .add("sender", sender).add("payload", payload).add("callType", callType)
                .add("isMyCall", isMyCall).add("isPushCall", isPushCall).add("user", user).add("sources", sources)
                .add("isSipCall", isSipCall).add("removeCallAfterFinish", removeCallAfterFinish).add("acceptNow", acceptNow).toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as one byte, 1 for true, and read back as true for any nonzero
        // byte.
        dest.writeByte(isFromBackground ? (byte) 1 : (byte) 0);
        dest.writeString(roomID);
        dest.writeString(receiver);
        dest.writeString(sender);
        dest.writeParcelable(payload, 0);
        dest.writeInt(callType == null ? -1 : callType.ordinal());
        dest.writeByte(isMyCall ? (byte) 1 : (byte) 0);
        dest.writeByte(isPushCall ? (byte) 1 : (byte) 0);
        dest.writeString(user);
        dest.writeByte(isSipCall ? (byte) 1 : (byte) 0);
        dest.writeString(uuid);
        dest.writeByte(removeCallAfterFinish ? (byte) 1 : (byte) 0);
        dest.writeByte(acceptNow ? (byte) 1 : (byte) 0);
        dest.writeString(sources);
    }

    public CallItem getCallItem() {
        // Passes true when the call was not started by this user.
        CallItem callItem = new CallItem(!isMyCall);
        callItem.setPushed(isPushCall);
        callItem.setState(true);
        // For a call started by the other side the opponent is the sender; for the user's own call
        // it is the receiver.
        String opponent = !isMyCall ? sender : receiver;
        callItem.setOpponent(opponent);
        callItem.setState(true);
        callItem.setChannelType(callType);
        // Resolves the opponent through the current account's contacts.
        callItem.setContact(SUMApplication.app().getCurrentAccount().getContact(opponent));
        // A SIP call maps to SUM_OUT whatever its channel; otherwise AUDIO_CALL maps to AUDIO and
        // every other channel type, null included, maps to VIDEO.
        callItem.setType(isSipCall ? CallType.SUM_OUT : callType == ChannelType.AUDIO_CALL ? CallType.AUDIO : CallType.VIDEO);

        return callItem;
    }
}
