/*
 * Accepts exactly four dot-separated groups of one to three decimal digits, each at most 255.
 */
package im.sum.utils;

/**
 * Checks dotted-quad IPv4 addresses such as "192.168.0.1".
 */
public class ipv4validator {

    public static boolean validate_ipv4addr(String address) {
        if (address == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields an empty fourth part that
        // fails below instead of being dropped.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
