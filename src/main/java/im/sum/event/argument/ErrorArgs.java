/*
 * Describes an error for error listeners: the exception, a text reason and the class it came from.
 * Instances come only through the nested Builder, whose build wraps the result in a present
 * Optional so it can go straight to an Event's onEvent.
 */
package im.sum.event.argument;

import com.google.common.base.Optional;

import im.sum.chat.Utils;

public class ErrorArgs {

    private Exception exception;
    private String reason;
    private Class<?> sorces;

    private ErrorArgs(Builder builder) {
        this.exception = builder.exception;
        this.reason = builder.reason;
        this.sorces = builder.sorces;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Gives the text that ErrorListner passes to Utils.writeLog, including the exception's
        // full stack trace.
        return Utils.toJsonHelper(this)
                .add("sorces", sorces)
                .add("exception", Utils.fullStackTrace(exception))
                .add("reason", reason)
                .toString();
    }

    public static final class Builder {

        private Exception exception;
        private String reason;
        private Class<?> sorces;

        private Builder() {
        }

        public Builder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder sorces(Class<?> sorces) {
            this.sorces = sorces;
            return this;
        }

        /**
         * Each call makes a new ErrorArgs from the builder's current fields, and fields never set
         * stay null.
         */
        public Optional<ErrorArgs> build() {
            return Optional.of(new ErrorArgs(this));
        }
    }
}
