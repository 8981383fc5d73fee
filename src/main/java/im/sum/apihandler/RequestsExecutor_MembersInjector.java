/*
 * Dagger member injector for RequestsExecutor. Injecting an instance runs its @Inject method
 * initializeRequestController, so injection also starts the request controller; a null instance is
 * rejected with NullPointerException.
 */
package im.sum.apihandler;

import dagger.MembersInjector;

public final class RequestsExecutor_MembersInjector implements MembersInjector<RequestsExecutor> {
    @Override
    public void injectMembers(RequestsExecutor instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.initializeRequestController();
    }

    public static MembersInjector<RequestsExecutor> create() {
        return new RequestsExecutor_MembersInjector();
    }
}
