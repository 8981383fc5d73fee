package im.sum.connections;

/**
 * An outgoing item kept in the resend queue under its request id. MessageQueueResend decides by
 * the status whether to send it again.
 */
public class Payload {

    public enum Status {
        PREPARED, WAIT, DELIVERED, POST_DELIVERED, IGNORED
    }

    public final String id;

    private volatile Status status = Status.PREPARED;

    public Payload(String id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
