/*
 * Holds the outcome of authenticating the receiving account for one incoming call push as a Guava
 * future. done completes it with the Account, failure completes it with an exception naming the
 * reason and the payload, and cancel interrupts it. check matches a later push to the same call by
 * receiver and sender.
 */
package im.sum.notifications.gcmhandlers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractFuture;

import im.sum.connections.AuthClient;
import im.sum.notifications.Payload;
import im.sum.store.Account;

public class CallFuture extends AbstractFuture<Account> {
    public final Payload payload;

    public CallFuture(final Payload payload) {
        Preconditions.checkNotNull(payload);
        this.payload = payload;
    }

    public void done(final Account account) {
        set(account);
    }

    public void failure(AuthClient.AsyncReporter.Reason reason) {
        setException(new Exception("Call futures fail, reason " + reason + " for " + payload));
    }

    public boolean check(final Payload other) {
        Preconditions.checkNotNull(other);
        return Objects.equal(payload.getReciever(), other.getReciever()) &&
                Objects.equal(payload.getSender(), other.getSender());
    }

    public void cancel() {
        super.cancel(true);
    }
}
