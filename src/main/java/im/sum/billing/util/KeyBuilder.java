package im.sum.billing.util;

/**
 * Holds the app's in-app billing public key, whole and split into parts.
 */
public class KeyBuilder {
    /**
     * getResultKey returns this value exactly as stored.
     */
    static String resultKey = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * The key split into parts; nothing in this class reads it.
     */
    static String[] chunks = new String[]{"YOUR_BASE64_PUBLIC_KEY"};

    public static String getResultKey() {
        return resultKey;
    }
}
