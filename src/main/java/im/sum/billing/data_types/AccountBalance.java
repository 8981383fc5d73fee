/*
 * Holds a balance and a number string and formats both for display, the balance to at most two
 * decimals with a euro sign.
 */
package im.sum.billing.data_types;

import java.text.NumberFormat;

public class AccountBalance {

    private double allowedBalance;
    private String number;

    public double getAllowedBalance() {
        return allowedBalance;
    }

    public String getFormattedBalance() {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        return nf.format(getAllowedBalance()).replace("\n", "") + "€";
    }

    public void setAllowedBalance(double allowedBalance) {
        this.allowedBalance = allowedBalance;
    }

    public String getFormattedNumber() {
        // Null passes through unchanged; otherwise the string is split after characters 4 and 7,
        // so "1234567890" gives "+1234 567 890", and it needs at least 7 characters.
        return (number == null) ? number : "+" + number.substring(0, 4) + " " + number.substring(4, 7) + " " + number.substring(7);
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
