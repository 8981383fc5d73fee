/*
 * Carries the fields of a push: type, sender, receiver, room, encryption, origin and silence
 * flags. Instances come from three places: build(String) parses a JSON push and yields absent on
 * malformed JSON, Builder copies its own fields, and CREATOR restores them from a Parcel. Only the
 * JSON path keeps the raw JSONObject, which getMessageData re-reads through PushWrapper to get the
 * message. writeToParcel and the Parcel constructor must stay in the same field order.
 */
package im.sum.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.data_types.api.messagesV2.MessageData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class Payload implements Parcelable {

    /**
     * Set only by the JSON constructor and null for Builder and Parcel instances. For those, the
     * toString call in getMessageData throws, is caught, and the result is absent.
     */
    private JSONObject jsonPayload;

    /**
     * True for the four message and file types, plain or group; calls and all other pushes give
     * false.
     */
    public static boolean isMessage(final Payload push) {
        switch (push.getType()) {
            case MESSAGE:
            case GROUPMESSAGE:
            case FILE:
            case GROUPFILE:
                return true;
            default:
                return false;
        }
    }

    private PushType type;
    private String sender;
    private String reciever;
    private boolean isEncrypted;
    private String roomid;
    /**
     * Raw "payload" text from the JSON. Builder, the Parcel path and toString do not carry it.
     */
    private String payload;
    private boolean isNotPushed;           // used to recognized push to origin device
    private boolean isFromBackGround;
    private boolean isSilent;

    /**
     * ready payload example
     */
    //{
    //"type":"message",
    //"encrypted": true,
    //"sender":"+vypbbfdI5",
    //"reciever":"znp/xodoBJ",
    //"roomid": "group name"
    //"payload":"some_text_payload",
    //"silence": false
    //}

    private Payload(String payload) throws JSONException {
        // Keys missing from the JSON leave fields at null or false, and with no "type" key
        // isNull() reports true. The type string is upper-cased with Locale.ROOT, so "message"
        // becomes MESSAGE under any device locale. A name PushType lacks makes valueOf throw
        // IllegalArgumentException, which build does not catch.
        jsonPayload = new JSONObject(payload);
        if (jsonPayload.has("type")) {
            type = PushType.valueOf(jsonPayload.getString("type").toUpperCase(Locale.ROOT));
        }
        if (jsonPayload.has("sender")) {
            sender = jsonPayload.getString("sender");
        }
        if (jsonPayload.has("reciever")) {
            reciever = jsonPayload.getString("reciever");
        }
        if (jsonPayload.has("encrypted")) {
            isEncrypted = jsonPayload.getBoolean("encrypted");
        }
        if (jsonPayload.has("roomid")) {
            roomid = jsonPayload.getString("roomid");
        }
        if (jsonPayload.has("payload")) {
            this.payload = jsonPayload.getString("payload");
        }
        if (jsonPayload.has("silence")) {
            isSilent = jsonPayload.getBoolean("silence");
        }
    }

    /**
     * This constructor used only in {@link Builder}
     * for publicly immutable object.
     */
    private Payload() {

    }

    private Payload(Parcel in) {
        int tmpType = in.readInt();
        // -1 marks a null type; other values are ordinals written by writeToParcel. The reads
        // below follow its exact order, and both ends need the same PushType order.
        this.type = tmpType == -1 ? null : PushType.values()[tmpType];
        this.sender = in.readString();
        this.reciever = in.readString();
        this.isEncrypted = in.readByte() != 0;
        this.roomid = in.readString();
        this.isNotPushed = in.readByte() != 0;
        this.isFromBackGround = in.readByte() != 0;
        this.isSilent = in.readByte() != 0;
    }

    /**
     * A null string throws NullPointerException through checkNotNull; JSON errors are swallowed
     * and give Optional.absent().
     */
    public static Optional<Payload> build(final String payload) {
        Preconditions.checkNotNull(payload, "payload can't be null!");
        Payload optionalPayload = null;
        try {
            optionalPayload = new Payload(payload);
        } catch (JSONException e) {
            // mute
        }
        return Optional.fromNullable(optionalPayload);

    }

    public PushType getType() {
        return type;
    }

    public boolean isAudioCall() {
        return type == PushType.AUDIOCALL || type == PushType.GROUPAUDIOCALL;
    }

    public String getSender() {
        return sender;
    }

    public String getReciever() {
        return reciever;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isNotPushed() {
        return isNotPushed;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public String getRoomid() {
        return roomid;
    }

    /**
     * Matches any type whose name contains CALL, which covers the six call-related constants,
     * AUDIOCALLMISSED and SAFEUMINCALL among them. isAudioCall accepts only AUDIOCALL and
     * GROUPAUDIOCALL.
     */
    public boolean isCall() {
        return type.toString().contains("CALL");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("sender", sender)
                .add("reciever", reciever)
                .add("isEncrypted", isEncrypted)
                .add("roomid", roomid)
                .add("isNotPushed", isNotPushed)
                .add("isFromBackGround", isFromBackGround)
                .add("isSilent", isSilent)
                .toString();
    }

    /**
     * True when no type was set, as for JSON without a "type" key or a parcel written with -1.
     */
    public boolean isNull() {
        return type == null;
    }

    /**
     * Re-serialises the stored JSON, maps it onto PushWrapper and decodes the message with the
     * session key. Any failure, including a missing JSONObject or a decoding error, yields absent.
     */
    public Optional<MessageData> getMessageData(final String session) {
        Optional<MessageData> messageData;
        try {
            final PushWrapper push = PushWrapper.as(jsonPayload.toString());
            messageData = Optional.fromNullable(push.getChatsNewMessage(session));
        } catch (Exception e) {
            messageData = Optional.absent();
        }
        return messageData;
    }

    public JSONObject getJsonPayload() {
        return jsonPayload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.sender);
        dest.writeString(this.reciever);
        dest.writeByte(this.isEncrypted ? (byte) 1 : (byte) 0);
        dest.writeString(this.roomid);
        dest.writeByte(this.isNotPushed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFromBackGround ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSilent ? (byte) 1 : (byte) 0);
    }

    /**
     * A push counts as a group push whenever a room ID is present, whatever its type.
     */
    public boolean isGroup() {
        return roomid != null;
    }

    /**
     * Has no setters for isFromBackGround or isSilent, so built payloads always carry false for
     * both and leave jsonPayload null.
     */
    public static class Builder {

        private PushType type;
        private String sender;
        private String reciever;
        private boolean isEncrypted;
        private String roomid;
        private boolean isNotPushed;           // used to recognized push to origin device
        private boolean isFromBackGround;
        private boolean isSilent;

        public Builder setType(PushType type) {
            this.type = type;
            return this;
        }

        public Builder setSender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder setReciever(String reciever) {
            this.reciever = reciever;
            return this;
        }

        public Builder setEncrypted(boolean encrypted) {
            this.isEncrypted = encrypted;
            return this;
        }

        public Builder setRoomid(String roomid) {
            this.roomid = roomid;
            return this;
        }

        public Builder notPushed() {
            this.isNotPushed = true;
            return this;
        }

        public Payload build() {
            final Payload payload = new Payload();
            payload.isEncrypted = isEncrypted;
            payload.reciever = reciever;
            payload.roomid = roomid;
            payload.sender = sender;
            payload.type = type;
            payload.isNotPushed = isNotPushed;
            payload.isFromBackGround = isFromBackGround;
            payload.isSilent = isSilent;
            return payload;
        }
    }

    /**
     * Parcelable factory whose createFromParcel delegates to the Parcel constructor; that
     * constructor restores neither jsonPayload nor the raw payload text.
     */
    public static final Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel source) {
            return new Payload(source);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
