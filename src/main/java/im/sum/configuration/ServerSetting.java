package im.sum.configuration;

import java.util.Collections;
import java.util.List;

/**
 * Optional override of the server the app talks to: the system property im.sum.server, as
 * "<host>,<keyX>,<keyY>" (the server's address and its signing public key in hex). Without it the
 * addresses and key written in the code apply.
 */
public final class ServerSetting {

    public static final String PROPERTY = "im.sum.server";

    private ServerSetting() {
    }

    /** The given addresses, or only the setting's host when the property is set. */
    public static List<String> nodes(List<String> defaults) {
        String[] parts = parts();
        return parts == null ? defaults : Collections.singletonList(parts[0]);
    }

    /** Part 1 (key x) or 2 (key y) of the setting, or the given default. */
    public static String key(int part, String defaultValue) {
        String[] parts = parts();
        return parts == null || parts.length < 3 ? defaultValue : parts[part];
    }

    private static String[] parts() {
        String value = System.getProperty(PROPERTY);
        return value == null || value.trim().isEmpty() ? null : value.trim().split("\\s*,\\s*");
    }
}
