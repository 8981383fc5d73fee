/*
 * Carries the receiver and sender logins of a push call between screens as a Parcelable. Instances
 * come either from the Builder or, through CREATOR, from a Parcel; both fields are final, and
 * either may be null if the Builder never set it. writeToParcel and the Parcel constructor must
 * handle the two strings in the same order.
 */
package im.sum.viewer.calls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The accounts of a call taken from the push screen, handed to the login or account screens.
 */
public class PushCallArg implements Parcelable {

    /**
     * Key for storing an instance in an Intent or Bundle; the fully qualified class name keeps it
     * distinct from other keys.
     */
    public static final String ARGUMENT = PushCallArg.class.getName();

    public static final Parcelable.Creator<PushCallArg> CREATOR = new Parcelable.Creator<PushCallArg>() {
        @Override
        public PushCallArg createFromParcel(Parcel source) {
            return new PushCallArg(source);
        }

        @Override
        public PushCallArg[] newArray(int size) {
            return new PushCallArg[size];
        }
    };

    private final String receiver;
    private final String sender;

    private PushCallArg(Builder builder) {
        receiver = builder.receiver;
        sender = builder.sender;
    }

    /**
     * Reads receiver and then sender, matching writeToParcel; swapping the order on either side
     * would swap the two logins.
     */
    protected PushCallArg(Parcel in) {
        receiver = in.readString();
        sender = in.readString();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Login of the local account that was called.
     */
    public String getReceiver() {
        return receiver;
    }

    /**
     * Login of the caller.
     */
    public String getSender() {
        return sender;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(receiver);
        dest.writeString(sender);
    }

    /**
     * Each with-method overwrites one field and returns the same builder; build copies the current
     * values, so one builder can produce several independent instances.
     */
    public static final class Builder {
        private String receiver;
        private String sender;

        private Builder() {
        }

        public Builder withReceiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder withSender(String sender) {
            this.sender = sender;
            return this;
        }

        public PushCallArg build() {
            return new PushCallArg(this);
        }
    }
}
