/*
 * Turns a status timestamp into a short display label: today's and yesterday's dates become a
 * localized word plus the HH:mm time, and older dates become dd.MM.yyyy.
 */
package im.sum.utils;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.store.SUMApplication;

public class DateTime {

    public static String convertStatusDate(String userStatusDate) {
        try {
            // The first ten characters of the time-zone-converted value are compared as yyyy-MM-dd
            // with the current date, and the characters at index 11 through 15 supply the HH:mm
            // time.
            if (Utils.setCurrentTimeZone(userStatusDate).substring(0, 10)
                .contentEquals(Utils.getCurrentDateTime("yyyy-MM-dd"))) {
                userStatusDate = SUMApplication.app().getString(R.string.date_today)
                    + " " + Utils.setCurrentTimeZone(userStatusDate).substring(11, 16);
            } else {
                if (Utils.setCurrentTimeZone(userStatusDate).substring(0, 10)
                    .contentEquals(Utils.getYesterdayDate())) {
                    userStatusDate = SUMApplication.app().getString(R.string.date_yesterday)
                        + " " + Utils.setCurrentTimeZone(userStatusDate).substring(11, 16);
                } else {
                    userStatusDate = Utils.setCurrentTimeZone(userStatusDate, "dd.MM.yyyy").substring(0, 10);
                }
            }
        } catch (Exception e) {
        }
        // Any exception thrown above is swallowed, so the caller gets the original string back
        // unchanged.
        return userStatusDate;
    }

}
