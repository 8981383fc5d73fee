/*
 * Callbacks for one request: a background step, success or error, a synchronous step on the
 * response, and a timeout that receives the request.
 */
package im.sum.apihandler;

import im.sum.data_types.api.messages.AbstractJMessage;

public interface Invoker<T extends AbstractJMessage> {
    public void onBackground(T response);

    public void onSuccess(T response);

    public void onError(T response);

    public void onSynchronHandling(T response);

    public void onResponseTimeOut(AbstractJMessage request);

}
