/*
 * Static helpers with no state of their own: a check that throws when a condition is false, a
 * label naming the calling thread, and a single debug log line of the device's build fields under
 * the caller's tag.
 */
package fm.android.conference.webrtc;

import android.os.Build;

import im.sum.utils.Log;

/**
 * Small checks and log helpers of the audio routing code.
 */
public final class AppRTCUtils {

    private AppRTCUtils() {
    }

    /**
     * Throws AssertionError whether or not JVM assertions are switched on, because it tests the
     * condition itself rather than using the assert statement.
     */
    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT
                + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND
                + ", Device: " + Build.DEVICE
                + ", Hardware: " + Build.HARDWARE
                + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL
                + ", Product: " + Build.PRODUCT);
    }
}
