package im.sum.configuration;

import java.io.Closeable;

import im.sum.utils.Log;

/**
 * Closing helpers for cursors and streams.
 */
public final class IOUtils {
    private static final String TAG = IOUtils.class.getSimpleName();

    private IOUtils() {
    }

    /**
     * Null is ignored, and a failure to close is only logged.
     */
    public static void safelyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.d(TAG, "close failed: " + e);
        }
    }
}
