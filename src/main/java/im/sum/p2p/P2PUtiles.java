/*
 * Treats a signal as empty only when it equals the literal {}; null counts as non-empty.
 */
package im.sum.p2p;

public class P2PUtiles {
    public static boolean isEmpty(String offerAnswer) {
        return offerAnswer != null && offerAnswer.equals("{}");

    }
}
