/*
 * Writes error arguments to the app log. The Guava EventBus @Subscribe methods let it also receive
 * ErrorArgs and DebugArg posted on a bus.
 */
package im.sum.event.listners.impl;

import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;

import im.sum.chat.Utils;
import im.sum.debuger.DebugArg;
import im.sum.event.argument.ErrorArgs;
import im.sum.event.listners.EventListener;
import im.sum.utils.Log;

public class ErrorListner implements EventListener {
    private static final String TAG = ErrorListner.class.getSimpleName();

    @Override
    public void onEvent(Optional<?> optional) {
        // Any Throwable from logging is swallowed, so a failing log write never reaches the
        // caller.
        try {
            if (optional.isPresent()) {
                Object r = optional.get();
                Log.d(TAG, "onEvent: " + r);
                Utils.writeLog(r.toString());
            }
        }catch (Throwable e){

        }
    }

    @Subscribe
    public void onError(ErrorArgs errorArgs) {
        // fromNullable turns a null post into an absent Optional, which onEvent ignores.
        this.onEvent(Optional.fromNullable(errorArgs));
    }

    @Subscribe
    public void onError(DebugArg debugArg) {
        Log.d(TAG, debugArg.toString());
    }
}
