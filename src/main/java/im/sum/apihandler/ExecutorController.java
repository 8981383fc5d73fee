/*
 * Schedules a deadline check for each posted request future.
 */
package im.sum.apihandler;

import android.content.Context;

public interface ExecutorController {
    void postRequest(RequestFuture requestFuture);

    void initialize(Context context);
}
