package im.sum.store;

/**
 * Attribute values the server sends in its JSON replies.
 */
public final class JSONAttribute {

    private JSONAttribute() {
    }

    public enum STATUS_VALUES {
        CONNECTION_ERROR("ConnectionError");

        public final String values;

        STATUS_VALUES(String values) {
            this.values = values;
        }
    }
}
