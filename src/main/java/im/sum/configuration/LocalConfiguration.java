/*
 * Persistent app settings stored as one Gson JSON string under the key "configuration" in private
 * SharedPreferences named by ContextConfiguration.TAG. The Builder creates new instances, while
 * the static Builder.build methods read a stored one back. save stamps lastUpdate and writes the
 * JSON synchronously. isOld compares lastUpdate with the current time to decide whether the
 * settings are over two hours old.
 */
package im.sum.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.Date;
import java.util.List;

public class LocalConfiguration {
    /**
     * Static, so Gson leaves it out of the stored JSON.
     */
    private static String AUTOLOGIN = "autologin";
    private Date lastUpdate;
    private List<String> nodes;
    private List<String> testNodes;
    private boolean isDebuggerEnabled;
    private CrashReport crashReport;
    private String version;
    /**
     * Not set by the Builder, so it starts false in a new instance; once set, it is kept through
     * the JSON.
     */
    private boolean isAutoLoginEnabled;
    private boolean vibration;

    private LocalConfiguration(Builder builder) {
        setVibration(builder.vibration);
        setDebuggerEnabled(builder.isDebugger);
        setNodes(builder.nodes);
        setTestNodes(builder.testNodes);
        setLastUpdate(builder.lastUpdate);
        setVersion(builder.version);
        // The crash report is assigned directly; the Builder has no setter for it, so it is null
        // unless already set there.
        crashReport = builder.report;
    }

    /**
     * True once save has run at least once; the stored JSON is not parsed or checked.
     */
    public static boolean hasConfiguration(final Context applicationContext) {
        SharedPreferences sharedPreference = applicationContext.getSharedPreferences(ContextConfiguration.TAG, Context.MODE_PRIVATE);
        return sharedPreference.contains("configuration");
    }

    public static LocalConfiguration.Builder newBuilder() {
        return new LocalConfiguration.Builder();
    }


    public boolean isAutoLoginEnabled() {
        return isAutoLoginEnabled;
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        isAutoLoginEnabled = autoLoginEnabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void update() {
        lastUpdate = new Date();
    }

    public void clearCrashReport() {
        crashReport = null;
    }

    public boolean isDebuggerEnabled() {
        return isDebuggerEnabled;
    }

    public void setDebuggerEnabled(boolean isDebugger) {
        this.isDebuggerEnabled = isDebugger;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up here and in the next
     * save.
     */
    public List<String> getNodes() {
        return nodes;
    }

    public void setNodes(List<String> nodes) {
        this.nodes = nodes;
    }

    public void setTestNodes(List<String> testNodes) {
        this.testNodes = testNodes;
    }

    public void setLastUpdate(Date lastUpdate) {
        Log.d("LastUpdate", "lastUpdate(): " + lastUpdate);
        this.lastUpdate = lastUpdate;
    }

    public LocalConfiguration save(final Context applicationContext) {
        // The timestamp is refreshed before serializing, so the stored JSON carries the new
        // lastUpdate.
        update();
        SharedPreferences sharedPreference = applicationContext.getSharedPreferences(ContextConfiguration.TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putString("configuration", toJson());
        // commit writes synchronously and blocks the calling thread until the write finishes.
        edit.commit();
        return this;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Example: a lastUpdate three hours old gives 10,800,000 ms, more than 120 * 60 * 1000 =
     * 7,200,000, so true; a null lastUpdate gives false.
     */
    public boolean isOld() {
        Date now = new Date();

        return
                // 2h
                lastUpdate != null && now.getTime() - lastUpdate.getTime() > 120 * 60 * 1000;
    }




    public boolean isVibration() {
        return vibration;
    }

    public LocalConfiguration setVibration(boolean vibration) {
        this.vibration = vibration;
        return this;
    }

    /**
     * Saves through the application singleton, for callers without a Context.
     */
    public void save() {
        Log.d("LastUpdate", "LocalConfig 151");
        save(SUMApplication.app());
    }


    public final static class Builder {
        private boolean isDebugger;
        private List<String> nodes;
        private List<String> testNodes;
        private Date lastUpdate;
        private CrashReport report;
        public String version;
        public boolean vibration;
        /**
         * Returns null when the key is absent or when parsing throws, because the exception is
         * swallowed; callers must handle null.
         */
        public static LocalConfiguration build(SharedPreferences sharedPreference) {
            LocalConfiguration localConfiguration = null;
            try {
                localConfiguration = new Gson().fromJson(sharedPreference.getString("configuration", null), LocalConfiguration.class);
            } catch (Exception  ignored) {}
            return localConfiguration;
        }

        /**
         * Reads from the same preferences file that save writes to.
         */
        public static LocalConfiguration build(Context applicationContext) {
            return build(applicationContext.getSharedPreferences(ContextConfiguration.TAG, Context.MODE_PRIVATE));
        }

        public Builder isDebugger(boolean isDebugger) {
            this.isDebugger = isDebugger;
            return this;
        }

        public Builder setVibration(boolean vibration) {
            this.vibration = vibration;
            return this;
        }

        public Builder nodes(List<String> nodes) {
            this.nodes = nodes;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder testNodes(List<String> nodes) {
            this.testNodes = nodes;
            return this;
        }


        public Builder lastUpdate(Date date) {
            Log.d("LastUpdate", "builder lastUpdate: " + date);
            this.lastUpdate = date;
            return this;
        }

        /**
         * Builds a new instance that has no lastUpdate unless one was given, so isOld reports
         * false for it until it is saved.
         */
        public LocalConfiguration build() {
            return new LocalConfiguration(this);
        }
    }
}
