/*
 * Builds an Intent for Notifier and fires it once. The builder chooses between an action-named
 * broadcast intent and an explicit activity intent, and collects extras, flags and an optional
 * bundle. The constructor copies the extras and flags onto the intent. notifying() hands the
 * argument to the Notifier singleton only the first time it is called.
 */
package im.sum.event;

import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Preconditions;

import im.sum.store.SUMApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyArgument {

    private Bundle bundle;
    private List<Integer> flags;
    private Map<String, Serializable> extras;
    private Intent intent;
    /**
     * Set by to() and never cleared by event(), so calling event() after to() still routes through
     * startActivity.
     */
    private final boolean isActivity;
    private boolean isNotified;
    private final boolean hasBundle;

    private NotifyArgument(Builder builder) {
        // An intent must have been set by event() or to(); otherwise build() throws
        // NullPointerException.
        intent = Preconditions.checkNotNull(builder.intent);
        isActivity = builder.isActivity;
        bundle = builder.bundle;
        extras = builder.extras;
        flags = builder.flags;
        // Decided at construction, so Notifier uses the bundle overload only when a bundle was
        // supplied.
        hasBundle = bundle != null;
        if (extras != null)
            addExtras();
        if (flags != null)
            addFlags();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Intent getIntent() {
        return intent;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Calls after the first do nothing, so one argument triggers at most one startActivity or
     * broadcast.
     */
    public void notifying() {
        if (!isNotified) {
            isNotified = true;
            Notifier.getInstance().notify(this);
        }
    }


    private void addFlags() {
        // Intent.addFlags ORs each flag into the flags already set.
        for (Integer flag : flags)
            intent.addFlags(flag);
    }

    private void addExtras() {
        for (String key : extras.keySet())
            intent.putExtra(key, extras.get(key));
    }

    public boolean isActivity() {
        return isActivity;
    }

    public boolean hasBundle() {
        return hasBundle;
    }

    public static final class Builder {

        private Bundle bundle;
        private List<Integer> flags;
        private Map<String, Serializable> extras;
        private Intent intent;
        private boolean isActivity;

        private Builder() {
        }

        public Builder event(String intent) {
            // Sets a plain action intent, delivered as a broadcast unless to() was called earlier.
            this.intent = new Intent(intent);
            return this;
        }

        public Builder event(Class<?> e) {
            // Uses the class's fully qualified name as the action string, e.g. class a.b.Foo gives
            // action "a.b.Foo".
            this.intent = new Intent(e.getName());
            return this;
        }

        public Builder to(Class<?> e) {
            isActivity = true;
            // Explicit intent built on the application context returned by SUMApplication.app().
            this.intent = new Intent(SUMApplication.app(), e);
            return this;
        }


        public NotifyArgument.Builder with(String key, Serializable extra) {
            // The map is created on the first with(), and a repeated key keeps its last value.
            if (extras == null)
                extras = new HashMap<>();
            extras.put(key, extra);
            return this;
        }

        public NotifyArgument.Builder flags(List<Integer> flags) {
            // The list is kept by reference and read only when build() runs.
            this.flags = flags;
            return this;
        }

        public NotifyArgument build() {
            return new NotifyArgument(this);
        }


    }
}
