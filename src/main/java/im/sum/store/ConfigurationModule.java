/*
 * Supplies the single LocalConfiguration. It loads the saved configuration if the context holds
 * one; otherwise it saves the defaults and uses them. Any result whose version differs from the
 * default's is then replaced by the saved defaults.
 */
package im.sum.store;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import im.sum.configuration.LocalConfiguration;
import im.sum.configuration.ServerSetting;
import im.sum.utils.Log;

import java.util.Arrays;
import java.util.Date;

import javax.inject.Singleton;

@Module
public class ConfigurationModule {

    private final Context context;

    /**
     * Built once at class load, so lastUpdate records that moment, not the moment the defaults are
     * saved.
     */
    public static final LocalConfiguration DEFAULT_CONFIGURATION = LocalConfiguration.newBuilder()
            .lastUpdate(new Date())
            .nodes(ServerSetting.nodes(Arrays.asList("203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4")))
            .testNodes(ServerSetting.nodes(Arrays.asList("test-node-1.example", "test-node-2.example")))
            .isDebugger(false)
            .setVibration(true)
            .version("2.2(TEST)")
            .build();


    public ConfigurationModule(Context context) {
        this.context = context;
    }

    @Singleton
    @Provides
    LocalConfiguration provideLocalConfiguration() {
        Log.d("LastUpdate", "ConfigModule 40");
        // For example, a stored configuration with version "2.1" is loaded, then validVersion
        // overwrites it with the defaults and returns those.
        LocalConfiguration lc = LocalConfiguration.hasConfiguration(context) ?
                LocalConfiguration.Builder.build(context) : DEFAULT_CONFIGURATION.save(context);
        return validVersion(lc);
    }

    public LocalConfiguration validVersion(LocalConfiguration lc){
        Log.d("LastUpdate", "ConfigModule 45");
        // This literal must stay equal to the version given to DEFAULT_CONFIGURATION. Otherwise
        // the defaults would be re-saved on every call.
        if (!"2.2(TEST)".equals(lc.getVersion()))
            return DEFAULT_CONFIGURATION.save(context);
        else return lc;
    }
}
