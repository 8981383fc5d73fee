package im.sum.connections.control.messages;

import im.sum.connections.Payload;

/**
 * A binary frame kept in the resend queue under an id.
 */
public class BinaryPayload extends Payload {
    public final byte[] item;

    public BinaryPayload(final String id, final byte[] item) {
        super(id);
        this.item = item;
    }
}
