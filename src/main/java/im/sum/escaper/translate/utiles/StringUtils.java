package im.sum.escaper.translate.utiles;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small string checks used by the chat, contacts and dial pad screens.
 */
public class StringUtils {

    private static final Pattern LINK = Pattern.compile(
            "\\b(https?://|www\\.)[-a-z0-9+&@#/%?=~_|!:,.;]*[-a-z0-9+&@#/%=~_|]",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern PHONE = Pattern.compile("\\+?\\d{7,15}");

    /**
     * True for a non-empty text made only of digits; "+7" and "" are not numeric.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text contains a link starting with http://, https:// or www.
     */
    public static boolean isUrl(String text) {
        return text != null && LINK.matcher(text).find();
    }

    /**
     * Every link in the text, in order of appearance.
     */
    public static ArrayList<String> pullLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (text == null) {
            return links;
        }
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * Keeps only the digits: "+1 (555) 010-0100" gives "15550100100".
     */
    public static String replaceNonDigits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * An optional "+" and 7 to 15 digits, once brackets, dashes and dots are removed.
     */
    public static boolean isPhoneNumberValid(String number) {
        return number != null && PHONE.matcher(number.replaceAll("[()\\-.]", "")).matches();
    }
}
