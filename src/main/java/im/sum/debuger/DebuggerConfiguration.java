/*
 * Mutable settings for a debug session: how long the debugger stays enabled, which DebugType
 * categories get written to the log, and a user name that only appears in toString. Setters return
 * this, so a configuration can be chained from newConfiguration().
 */
package im.sum.debuger;

import com.google.common.base.MoreObjects;

import java.util.HashSet;
import java.util.Set;

public class DebuggerConfiguration {

    private int time;
    private Set<DebugType> types;
    private String userName;

    /**
     * Starts with time 0 and only OTHER enabled; removeTag can drop OTHER.
     */
    private DebuggerConfiguration() {
        time = 0;
        types = new HashSet<>();
        types.add(DebugType.OTHER);
    }

    public static DebuggerConfiguration newConfiguration() {
        return new DebuggerConfiguration();
    }

    /**
     * Returns the live set, so callers can change it directly.
     */
    public Set<DebugType> getTypes() {
        return types;
    }

    /**
     * Debugger reads this as the alarm delay in milliseconds.
     */
    public int getTime() {
        return time;
    }

    public DebuggerConfiguration setTime(int time) {
        this.time = time;
        return this;
    }

    /**
     * Adding a type that is already present changes nothing, since types is a set.
     */
    public DebuggerConfiguration addTag(DebugType type) {
        types.add(type);
        return this;
    }

    public DebuggerConfiguration setUserName(String name) {
        this.userName = name;
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("time", time)
                .add("types", types)
                .add("userName", userName)
                .toString();
    }

    public void removeTag(DebugType debugType) {
        types.remove(debugType);
    }
}
