/*
 * Subscriber on the debugger's bus with two jobs. It writes each DebugArg whose type is enabled in
 * its configuration through Utils.writeLog. When a DebuggerConfiguration is posted, it connects
 * the current account's log client and sends the logs to the server.
 */
package im.sum.debuger;

import com.google.common.eventbus.Subscribe;

import im.sum.chat.Utils;
import im.sum.connections.LogClient;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class DebugEvent {

    private static final String TAG = DebugEvent.class.getSimpleName();
    private DebuggerConfiguration config;


    public DebugEvent(DebuggerConfiguration config) {
        this.config = config;
    }

    @Subscribe
    public void onEvent(DebugArg event) {
        Log.d(TAG, "onEvent: " + event);
        // Records whose type is not in the configured set only go to Log.d and are not written.
        if (config.getTypes().contains(event.getType()))
            Utils.writeLog(event.toString());
    }

    /**
     * The posted configuration is only logged here; the upload itself goes through the account's
     * LogClient.
     */
    @Subscribe
    public void onReport(DebuggerConfiguration config) {
        Log.d(TAG, "onReport: " + config);
        LogClient client = (LogClient) SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getLogClient();
        client.connect();
        client.sendLogsToServer();
    }
}
