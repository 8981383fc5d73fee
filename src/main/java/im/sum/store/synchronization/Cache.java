package im.sum.store.synchronization;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of contact pictures, keyed by user name or phone. It takes an eighth
 * of the heap.
 */
public class Cache {

    private static Cache instance;
    private final LruCache<String, Bitmap> lru;

    private Cache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        lru = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    public LruCache<String, Bitmap> getLru() {
        return lru;
    }
}
