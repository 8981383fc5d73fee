/*
 * Decrypts an encrypted chat-dialog message in place. notify filters the message, then
 * decriptionProcess parses the stored key into a JCipher and passes it with the account's crypto
 * parameters to decriptionAESKey to get the key bytes. It hex-decodes the IV and the ciphertext,
 * decrypts, decodes UTF-8 and trims the text to the JCipher's SLEN. notify then JSON-unescapes the
 * result and writes it back, switching the message from encrypted to decrypted. Failures are not
 * thrown; they become a localized error text plus the decrypt-error flag.
 */
package im.sum.systemevent.eventhandlers.security;

import im.sum.chat.R;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCipher;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.debuger.DebugArg;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.event.EventController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.AbstractEngine;
import im.sum.utils.Log;

import java.nio.charset.Charset;

public class DecryptionDialogEngine extends AbstractEngine<SMessage> {

    /**
     * Decrypt message for chat dialog.
     */
    @Override
    public void notify(SMessage obj, Account currentAccount) {
        Log.d("Security using", "mData: " + obj.getmData());
        // Messages with no data, not flagged encrypted, or whose key is at most one character are
        // left untouched.
        if (obj.getmData() != null && obj.isEncrypted() && obj.getmData().getKey().length() > 1) {

            // The placeholder or error text from decriptionProcess is stored too and still marks
            // the message decrypted; only the decrypt-error flag tells a failure apart.
            String decryptedMess = StringEscapeUtils.unescapeJson(decriptionProcess(currentAccount, obj));
            Log.d("Security using", getClass().getSimpleName() + " : length=" + (decryptedMess == null ? 0 : decryptedMess.length()));
            obj.setMessage(decryptedMess);
            obj.setDecrypt(true);

            obj.setEncrypted(false);
        }
    }

    /**
     * Decrypt message body.
     */
    private String decriptionProcess(final Account currentAccount, final SMessage chatMessage) {

        MessageData data = chatMessage.getmData();
        String decryptedMess = null;
        Log.d("Security using", "DECRYPTION in DEcryptionDialogEngine");
        try {
            // A deleted message has no body, so no decryption is attempted and the decrypt-error
            // flag is not changed.
            if (data.isMessageNull()) {
                // empty-message placeholder text
                decryptedMess = SUMApplication.app().getResources().getString(R.string.message_deleted_text);
            } else {
                Log.d("Security using", "encryptJMess 1|" + data);
                String encryptJMess = data.getMessage();
                Log.d("Security using", "encryptJMess 2|" + encryptJMess);

                JCipher jCiphText = new JCipher(data.getKey());
                CryptoParameters cp = currentAccount.getCryptParams();
                Log.d("Security using", "jCiphText|" + jCiphText.toString());
                byte[] key = decriptionAESKey(jCiphText, cp);
                Log.d("Security using", "key|" + key);
                byte[] iv = Crypto.hexStringToByteArray(jCiphText.getIV());
                Log.d("Security using", "iv|" + iv);
                byte[] ciphertext = Crypto.hexStringToByteArray(data.getMessage());
                Log.d("Security using", "ciphertext|" + ciphertext);

                byte[] plaintext = Crypto.decrypt(ciphertext, key, iv);
                Log.d("Security using", "plaintext|" + plaintext);

                decryptedMess = new String(plaintext, Charset.forName("UTF-8"));
                Log.d("Security using", "result|length=" + decryptedMess.length());

                // Keeps only the first SLEN characters, e.g. a decoded text of 8 characters with
                // SLEN 5 becomes its first 5.
                if (decryptedMess.length() > jCiphText.getSLEN()) {
                    decryptedMess = decryptedMess.substring(0, jCiphText.getSLEN());
                }
                chatMessage.setDecryptError(false);
            }

        } catch (Exception e) {
            EventController.e(
                    DebugArg.newBuilder().line(65).sources(this).exception(e).additional("decryptionProcess: " + data).build()
            );
            chatMessage.setDecryptError(true);
            // decryption error text
            decryptedMess = SUMApplication.app().getString(R.string.message_not_decrypted);
        }
        return decryptedMess;
    }
}
