/*
 * Holds the broadcast action name used to signal crypto message updates.
 */
package im.sum.viewer.messages;

public class BroadcastActions {
    static public String faUpdateCryptoMessages = "filter_update_crypto_messages";
}
