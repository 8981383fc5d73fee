/*
 * Checked exception, with an optional detail message, for a failed decode.
 */
package im.sum.billing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
