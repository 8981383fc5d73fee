package im.sum;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part that Robolectric leaves out: a device has an ANDROID_ID, and Android answers a
 * Settings.System read of that key (moved to Settings.Secure) with it.
 */
@Implements(Settings.System.class)
public class HostSettings extends ShadowSettings.ShadowSystem {

    static final String DEVICE_ID = "5e1f0c2a9b7d3864";

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            return DEVICE_ID;
        }
        return ShadowSettings.ShadowSystem.getStringForUser(cr, name, userHandle);
    }
}
