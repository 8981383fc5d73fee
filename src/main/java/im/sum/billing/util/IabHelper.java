package im.sum.billing.util;

/**
 * In-app billing helper. The app has no billing service, so it only names the response codes.
 */
public class IabHelper {

    private static final String[] DESCRIPTIONS = {
            "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable", "4:Item unavailable",
            "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
    };

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCRIPTIONS.length) {
            return DESCRIPTIONS[code];
        }
        return code + ":Unknown IAB Helper Error";
    }
}
