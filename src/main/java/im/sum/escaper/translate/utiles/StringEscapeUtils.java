package im.sum.escaper.translate.utiles;

/**
 * JSON string escaping in the manner of Apache Commons Lang StringEscapeUtils.
 */
public class StringEscapeUtils {

    /**
     * Escapes quotes, backslashes, slashes and control characters; every character outside
     * printable ASCII becomes a \\uXXXX escape. Null stays null.
     */
    public static String escapeJson(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(input.length() * 2);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '/':
                    out.append("\\/");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                default:
                    if (c < 32 || c > 0x7f) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Reverses escapeJson: \\uXXXX, \\b, \\n, \\t, \\f, \\r; any other escaped character stands
     * for itself. Null stays null.
     */
    public static String unescapeJson(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            // Any character other than a backslash is copied as it is.
            if (c != '\\' || i + 1 >= input.length()) {
                // A lone backslash at the end is dropped.
                if (c != '\\') {
                    out.append(c);
                }
                i++;
                continue;
            }
            char next = input.charAt(i + 1);
            i += 2;
            switch (next) {
                case 'b':
                    out.append('\b');
                    break;
                case 'n':
                    out.append('\n');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 'u':
                    if (i + 4 <= input.length() && isHex(input, i, i + 4)) {
                        // Four hex digits give at most 0xFFFF, which fits in a char. Lower-case
                        // digits are accepted as well.
                        out.append((char) Integer.parseInt(input.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        out.append(next);
                    }
                    break;
                default:
                    // Any other escaped character stands for itself, so \" gives ", \/ gives /, \\
                    // gives \ and \q gives q.
                    out.append(next);
            }
        }
        return out.toString();
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
