/*
 * Applies the loaded local configuration at startup. It may enable the debugger, then sets the
 * node list and server address and reports that configuration is finished. It then starts a
 * balance schedule client, clears the crash report and saves the configuration, which also stamps
 * its update time.
 */
package im.sum.configuration;

import im.sum.connections.BalanceScheduleClient;
import im.sum.debuger.DebugType;
import im.sum.debuger.Debugger;
import im.sum.debuger.DebuggerConfiguration;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class LocalConfigStrategy implements ConfigStrategy {
    @Override
    public void applyStrategy(SUMApplication app, LocalConfiguration localConfig) {
        // When enabled, the debugger records AUTH-tagged events for 5 * 60 * 1000 = 300,000 ms,
        // five minutes.
        if (localConfig.isDebuggerEnabled()) {
            Debugger
                    .Debugger()
                    .enable(
                            DebuggerConfiguration
                                    .newConfiguration()
                                    .addTag(DebugType.AUTH)
                                    .setTime(5 * 60 * 1000),
                            app
                    );
        }

        app.setNodesList(localConfig.getNodes());
        // getNode is read after setNodesList, so the server address comes from the configured
        // nodes.
        app.setServerAddress(app.getNode());

        // Both branches call onFinishConfig; a configuration that is not old also sets the same
        // node list a second time first.
        if (!localConfig.isOld()) {
            app.setNodesList(localConfig.getNodes());
            app.onFinishConfig(localConfig);
        } else {
            app.onFinishConfig(localConfig);
        }
        final BalanceScheduleClient balanceScheduleClient = new BalanceScheduleClient();
        balanceScheduleClient.connect();

        localConfig
                .clearCrashReport();
        Log.d("LastUpdate", "LocalConfigStrategy.applyStrategy line 38");

        // save stamps lastUpdate with the current time, so isOld stays false for the next two
        // hours.
        localConfig
                .save(app);


    }
}
