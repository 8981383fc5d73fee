/*
 * Gives result-handling engines shared helpers for incoming chat messages and for hybrid
 * encryption. Incoming messages become SMessage entries in the account's crypto buffer, and the
 * chat screens are then asked to refresh by broadcast. For encryption, a 32-byte AES key encrypts
 * the message text, and that AES key is itself encrypted with an EC public key. The decryption
 * helper turns the EC-decrypted key back into exactly 32 bytes. setAccount must be called before
 * addToChatView or encryptionProcess, because both read the account field.
 */
package im.sum.systemevent.eventhandlers;

import android.content.Intent;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.crypto.JKey;
import im.sum.data_types.Contact;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.messages.SimpleMessage;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.messages.chatcomponents.brodcastreceivers.BroadcastReceiversComponents;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * AbstractEngine.java
 * <p>
 *     Base result handler engine.
 *     Override in order to set custom behavior.
 * </p>
 *
 * @param <T> type of the handled data
 *
 * @see Enginable
 */
public abstract class AbstractEngine<T> implements Enginable<T> {

    /**
     * Set from getClass() in the constructor, so each subclass reports its own concrete class as
     * its tag.
     */
    private Class tag;
    private Account account;

    private boolean isRegistrated = false;

    /**
     * Default constructor.
     */
    public AbstractEngine() {this.setTag(getClass());}

    @Override
    public Class getTag() {return tag;}
    private void setTag(Class tag) {this.tag = tag;}

    public Account getAccount() {return account;}
    public void setAccount(Account account){this.account = account;}

    protected void addToChatView(ChatsNewMessage parsedMessage) {
        Log.d("Security using", "id:|" + parsedMessage.getId() + "|");
        MessageData messData = parsedMessage.getData();
        SMessage messWord = SMessage.valueOf(parsedMessage, account);
        messWord.setDatetime(messData.getDateTime());
        messWord.setEncrypted(messData.isEncrypted());
        messWord.setSender(messData.getSender());
        messWord.setMessage(parsedMessage.getMessage());
        messWord.setId(parsedMessage.getId());
        messWord.setDecrypt(true);
        messWord.setmData(messData);
        // Group messages are filed as sent, with the room id as receiver. Direct messages are
        // filed as received, with the actual receiver.
        if (parsedMessage.isGroup()) {
            messWord.setGroup(true);
            messWord.setReceiver(messData.getRoomID());
            account.getAllMessagesCryptoBuffer().addSended(messWord);
        }
        else {
            messWord.setReceiver(messData.getReceiver());
            account.getAllMessagesCryptoBuffer().addReceived(messWord);
        }
        Log.d("Security using", "messWord id:|" + parsedMessage.getId() + "|");
        updateChatView();
    }

    /**
     * Sends two broadcasts so that both the main activity and the chat screen receivers reload
     * their messages.
     */
    protected void updateChatView() {
            Intent intent = new Intent("im.sum.chat.MainActivity.UpdateMessages");
            SUMApplication.app().sendBroadcast(intent);
            Intent intent2 = new Intent(BroadcastReceiversComponents.BROADCAST_ACTION_UPDATE_MESSAGES);
            SUMApplication.app().sendBroadcast(intent2);
    }

    /**
     * The contact's stored key is Base64 of a UTF-8 JSON key. The decoded text is saved on the
     * current opponent and then normalized through JKey. Returns null when the opponent has no
     * contact entry or decoding or parsing fails.
     */
    protected String getOpponentPublicKey(Account account) {
        Opponents.Opponent opponent = account.getOpponents().getCurrentOpponent();
        Contact contact =  account.getContact(opponent.getLogin());
        if (contact != null) {
            try {
                byte[] check = Base64.decode(contact.publickey);
                opponent.setPublicKey(new String(check, "UTF-8"));
                JKey pkey = new JKey(new String(check, "UTF-8"));
                Log.d("Security using", "Opponent PublicKey(JSON):" + pkey.toString());
                return pkey.toString();
            }catch (Exception e) {
                Log.d("Security using", e.getMessage());
                Utils.writeLog("error: " + getClass().toString() +" linenumber: "+ Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
            }
        }
        return null;
    }

    /**
     * Normalizes the EC-decrypted key to exactly 32 bytes.
     */
    protected byte[] decriptionAESKey(JCipher jCiphText, CryptoParameters cp) {
        String keyEnc = getKey(jCiphText);
        Log.d("security_problem", "encryptedKey length|" + (keyEnc == null ? 0 : keyEnc.length()));
        byte[] key = Crypto.decruptEC(
                cp.getPrivateKey(),
                keyEnc);
        byte[] result;
        if (key.length > 32) {
            Log.d("KEYCHECK", "key length > 32 " + key.length);
            // A longer result keeps its last 32 bytes. For example, 33 bytes become key[1..32].
            result = Arrays.copyOfRange(key, key.length - 32, key.length - 32 + 32);
        } else if (key.length == 32) {
            Log.d("KEYCHECK", "key length = 32 " + key.length);
            result = Arrays.copyOfRange(key, 0, 32);
        } else if (key.length < 32) {
            result = new byte[32];
            Log.d("KEYCHECK", "key length < 32 " + key.length);
            for (int i = 0; i < 32; i ++) {
                result[i] = 0;
            }
            // A shorter result is left-padded with zeros. For example, with 31 bytes, start is 1,
            // result[0] stays 0 and result[1..31] takes key[0..30].
            int start = 32 - key.length;
            for (int i = start; i < 32; i ++) {
                result[i] = key[i-start];
            }
            return result;
        } else {
            result = key;
        }
        return result;
    }

    /**
     * Rebuilds the EC ciphertext from the M1X, M1Y and M2 fields and serializes it in the string
     * form that Crypto.decruptEC expects.
     */
    private String getKey(JCipher jcipher) {
        JCMessage ob = new JCMessage();
        ob.setM1X(jcipher.getM1X());
        ob.setM1Y(jcipher.getM1Y());
        ob.setM2(jcipher.getM2());
        return ob.toString();
    }

    /**
     * Encrypts message parameter 4 with the AES key and IV from cryptParams, and encrypts that AES
     * key with pkey. When owner is true, the result is tagged OPPONENT and addressed to the
     * current opponent; otherwise it is tagged OWN and addressed to this account's login. Returns
     * null on any exception.
     */
    protected JCipher encryptionProcess(CryptoParameters cryptParams, String pkey, SimpleMessage userMessage, boolean owner) {
        try {
        byte[] aes_key_raw = cryptParams.getAESKey();
        byte[] iv = cryptParams.getIV();
        byte[] message = userMessage.getParametr(4).getBytes(Charset.forName("UTF-8"));
        JCMessage keyObj = encryptionAESKey(pkey, aes_key_raw);
        byte[] cipherMessage = Crypto.encrypt(message,
                aes_key_raw,
                iv);
        String sd =  Crypto.bytesToHex(cipherMessage);
        JCipher jcMessage =
                new JCipher(owner ? JCipher.Owner.OPPONENT : JCipher.Owner.OWN);
        jcMessage.setM1X(keyObj.getM1X());
        jcMessage.setM1Y(keyObj.getM1Y());
        jcMessage.setM2(keyObj.getM2());
        jcMessage.setDestination(owner ? account.getOpponents().getCurrentOpponent().getLogin() : account.getLogin());
        jcMessage.setIV(Crypto.bytesToHex(iv));
        // CLEN is the UTF-8 byte count and SLEN the character count. For example, six Cyrillic
        // letters give a CLEN of 12 and an SLEN of 6.
        jcMessage.setCLEN(message.length);
        jcMessage.setSLEN(userMessage.getParametr(4).length());
        jcMessage.setMessage(sd);
        return jcMessage;
        } catch (Exception e) {
            Log.d("Security using", "encryptionProcess error: " + e);
        }
        return null;
    }

    /**
     * The AES key is hex-encoded first, so the EC cipher encrypts that hex text rather than the
     * raw bytes. The resulting string is parsed back into its JCMessage parts.
     */
    protected JCMessage encryptionAESKey(String ownerPublicKey, byte[] aes) {
        String key = Hex.toHexString(aes);
        key = Crypto.encryptionEC(ownerPublicKey, key);
        return new JCMessage(key);
    }
}
