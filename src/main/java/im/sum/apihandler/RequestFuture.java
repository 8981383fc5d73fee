/*
 * Pairs a sent request with its parsed response. The request is non-null from creation, and done
 * completes the future, which makes isDone true for the deadline check.
 */
package im.sum.apihandler;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractFuture;

import im.sum.data_types.api.messages.AbstractJMessage;

public class RequestFuture extends AbstractFuture<AbstractJMessage> {
    public final AbstractJMessage request;

    public static RequestFuture newFuture(AbstractJMessage request) {
        return new RequestFuture(request);
    }

    private RequestFuture(AbstractJMessage request) {
        this.request = Preconditions.checkNotNull(request);
    }

    public void done(AbstractJMessage response) {
        set(response);
    }
}
