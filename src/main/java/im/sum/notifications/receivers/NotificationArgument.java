/*
 * Carries an action code plus sender and receiver names across process or intent boundaries as a
 * Parcelable. Instances come only from the Builder or from CREATOR and cannot change afterwards.
 * writeToParcel and createFromParcel must keep the same field order: int action, then sender, then
 * receiver.
 */
package im.sum.notifications.receivers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

/**
 * What a notification tap asks NotificationActionReceiver to do (action 1: missed call), with the
 * caller and the called account.
 */
public final class NotificationArgument implements Parcelable {

    public final int action;
    private final String sender;
    private final String receiver;

    /**
     * Private, so the only ways to create an instance are Builder.build and
     * CREATOR.createFromParcel.
     */
    private NotificationArgument(int action, String sender, String receiver) {
        this.action = action;
        this.sender = sender;
        this.receiver = receiver;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Gives a log form such as NotificationArgument{action=1, sender=a, receiver=b}.
        return MoreObjects.toStringHelper(this)
                .add("action", action)
                .add("sender", sender)
                .add("receiver", receiver)
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side depends on this order; swapping the two strings here would silently swap
        // sender and receiver on the other end, because both are strings.
        dest.writeInt(action);
        dest.writeString(sender);
        dest.writeString(receiver);
    }

    public static final Creator<NotificationArgument> CREATOR = new Creator<NotificationArgument>() {
        @Override
        public NotificationArgument createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the three reads follow the write
            // order exactly.
            return new NotificationArgument(source.readInt(), source.readString(), source.readString());
        }

        @Override
        public NotificationArgument[] newArray(int size) {
            return new NotificationArgument[size];
        }
    };

    /**
     * Unset fields keep the defaults 0 and null, and build does not check them, so a missing
     * sender or receiver is parcelled and read back as null.
     */
    public static class Builder {
        private int action;
        private String sender;
        private String receiver;

        public Builder action(int action) {
            this.action = action;
            return this;
        }

        public Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder receiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public NotificationArgument build() {
            return new NotificationArgument(action, sender, receiver);
        }
    }
}
