/*
 * Hands the text to the platform decoder with the DEFAULT flag. Null input and the decoder's
 * IllegalArgumentException both become the checked Base64DecoderException.
 */
package im.sum.billing.util;

/**
 * Decodes standard Base64 text (line breaks allowed).
 */
public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("null input");
        }
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
