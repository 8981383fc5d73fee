/*
 * Decrypts an incoming ChatsNewMessage and passes it to the chat view. The two-argument notify
 * stores the account before the one-argument notify reads it back through getAccount.
 * decriptionProcess parses the key into a JCipher, gets the key bytes from decriptionAESKey with
 * the account's crypto parameters, hex-decodes IV and ciphertext, decrypts, decodes UTF-8 and cuts
 * the text to SLEN characters. Unlike the dialog engine it has no deleted-message branch and
 * signals failure with a null result instead of an error text.
 */
package im.sum.systemevent.eventhandlers.security;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;
import im.sum.systemevent.eventhandlers.AbstractEngine;
import im.sum.utils.Log;

import java.nio.charset.Charset;

public class DecryptionEngine extends AbstractEngine<ChatsNewMessage> {

    public void notify(ChatsNewMessage message) {
        Log.d("Security using", String.valueOf(getClass()) + "|type: " + String.valueOf(message.getClass()));
        Account currentAccount = getAccount();

        // Needs both a current account and a message; otherwise only the pair is logged and
        // nothing reaches the chat view.
        if ((currentAccount != null) && (message != null)) {
            String decryptedMess;
            try {
                message.getMessage();
                decryptedMess = decriptionProcess(currentAccount, message.getData());
                Log.d("Security using", "decription mess: " + decryptedMess);
                // The result, null if decryption failed, is written to both the data and the
                // message, the data is marked unencrypted, and the message is then handed to
                // addToChatView.
                MessageData messData = message.getData();
                messData.setMessage(decryptedMess);
                messData.setEncrypted(false);
                message.setData(messData);
                Log.d("Security using", "messa data mess: " + message.getData().toString());
                message.setMessage(decryptedMess);
                addToChatView(message);
            } catch (Exception e) {
                Log.d("Security using", "Problem!" + e.getMessage());
                Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
            }
        } else {
            Log.d("Security using", "Account={" + currentAccount + "}, message={" + message + "}");
        }
        Log.d("Security using", "Decription process.");
    }

    private String decriptionProcess(final Account currentAccount, MessageData data) {
        Log.d("Security using", "DECRYPTION in DecryptionEngine");
        String decryptesMess = null;
        try {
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

            decryptesMess = new String(plaintext, Charset.forName("UTF-8"));
            Log.d("Security using", "result|" + decryptesMess);

            // Trims the text to SLEN characters, e.g. 8 decoded characters with SLEN 5 leave the
            // first 5.
            if (decryptesMess.length() > jCiphText.getSLEN()) {
                decryptesMess = decryptesMess.substring(0, jCiphText.getSLEN());
            }
            data.setMessage(decryptesMess);
        } catch (Exception e) {
            Log.d("Security using", "decript error: " + e);
            decryptesMess = null;
        }
        return decryptesMess;
    }

    @Override
    public void notify(ChatsNewMessage object, Account account) {
        setAccount(account);
        notify(object);
    }
}
