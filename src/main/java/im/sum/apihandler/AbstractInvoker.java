/*
 * Gives each Invoker callback an empty body, so a subclass overrides only the callbacks it needs,
 * as the anonymous invokers in BillingManager do.
 */
package im.sum.apihandler;

import im.sum.data_types.api.messages.AbstractJMessage;

public abstract class AbstractInvoker<T extends AbstractJMessage> implements Invoker<T> {

    public void onBackground(T response) {

    }

    ;

    public void onSuccess(T response) {

    }

    public void onError(T response) {

    }

    ;

    public void onSynchronHandling(T response) {

    }

    public void onResponseTimeOut(AbstractJMessage request) {

    }
}
