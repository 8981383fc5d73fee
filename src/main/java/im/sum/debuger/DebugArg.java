/*
 * Carries one debug record through the debugger's event bus. A builder collects an exception, free
 * text, request and response strings, a source class, a line number and a category, and build()
 * copies them into an object that has no setters. Its toString renders the record as JSON for the
 * log. The date is taken when build() constructs the record, not when the record is logged.
 */
package im.sum.debuger;

import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;

import java.util.Date;

public final class DebugArg {
    private Throwable exception;
    private String additional;
    private String request;
    private String response;
    private Class<?> sources;
    private int line;
    /**
     * The OTHER default is overwritten by the constructor with the builder's type, which stays
     * null unless type() was called.
     */
    private DebugType type = DebugType.OTHER;
    private Date date = new Date();

    private DebugArg(Builder builder) {
        exception = builder.exception;
        additional = builder.additional;
        response = builder.response;
        request = builder.request;
        sources = builder.sources;
        line = builder.line;
        type = builder.type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public DebugType getType() {
        return type;
    }


    @Override
    public String toString() {
        // line is an int, so it is passed as 0 when it was never set. Every backslash is then
        // removed from the final string.
        return Utils.toJsonHelper(this).add("date", date).add("type", type)
                .add("sources", sources).add("additional", additional)
                .add("response", response).add("request", request).add("exception", Utils.fullStackTrace(exception)).add("line", line)
                .omitNullValues().unescapeJson().toString().replace("\\", "");
    }

    public static final class Builder {
        private Throwable exception;
        private String additional;
        private String request;
        private String response;
        private Class<?> sources;
        private int line;
        private DebugType type;

        public Builder exception(Throwable exception) {
            this.exception = exception;
            return this;
        }

        public Builder additional(String additional) {
            this.additional = additional;
            return this;
        }

        public Builder response(String response) {
            this.response = response;
            return this;
        }

        public Builder sources(Class<?> sources) {
            this.sources = sources;
            return this;
        }

        /**
         * Stores the runtime class of obj rather than obj itself, so obj must not be null.
         */
        public Builder sources(Object obj) {
            this.sources = obj.getClass();
            return this;
        }

        public Builder line(int line) {
            this.line = line;
            return this;
        }

        public Builder type(DebugType type) {
            this.type = type;
            return this;
        }

        public DebugArg build() {
            return new DebugArg(this);
        }

        /**
         * Only the message's toString() text is kept, so a null request throws
         * NullPointerException.
         */
        public Builder request(AbstractJMessage request) {
            this.request = request.toString();
            return this;
        }

        /**
         * Fills the response field from a message's toString() and replaces any value given
         * earlier through response(String).
         */
        public Builder response(AbstractJMessage request) {
            this.response = request.toString();
            return this;
        }

    }
}
