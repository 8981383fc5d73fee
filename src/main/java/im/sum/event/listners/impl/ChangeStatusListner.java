/*
 * Keeps a per-instance flag driven by status-change events. The event argument must be a
 * StatusChaneArgument.
 */
package im.sum.event.listners.impl;

import com.google.common.base.Optional;

import im.sum.event.argument.StatusChaneArgument;
import im.sum.event.listners.EventListener;
import im.sum.utils.Log;

public class ChangeStatusListner implements EventListener {

    private static final String TAG = ChangeStatusListner.class.getSimpleName();

    private boolean isOfflineClosed;

    public ChangeStatusListner() {}

    @Override
    public void onEvent(Optional<?> optional) {
        if(optional.isPresent()){
            Log.d(TAG, optional.get().toString());
            StatusChaneArgument arg = (StatusChaneArgument) optional.get();
            Log.d(TAG, arg.toString());
            // Trace: an offline event sets the flag, and the next event of any kind, offline
            // included, clears it. So two offline events in a row end with the flag false.
            if(arg.isOffline() && !isOfflineClosed ) {
                isOfflineClosed = true;
            }else if(isOfflineClosed){
                    isOfflineClosed = false;
            }
        }
    }
}
