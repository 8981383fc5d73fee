package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the WebRTC media constraints (no runnable engine is served here): mandatory and
 * optional key/value lists.
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    /**
     * True when either list sets the key to "true".
     */
    boolean isTrue(String key) {
        return isTrue(mandatory, key) || isTrue(optional, key);
    }

    private static boolean isTrue(List<KeyValuePair> list, String key) {
        for (KeyValuePair pair : list) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) {
                return true;
            }
        }
        return false;
    }
}
