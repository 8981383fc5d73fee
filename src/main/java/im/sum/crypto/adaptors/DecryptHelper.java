/*
 * Decrypts a hybrid message. The elliptic-curve part of a JCipher (M1X, M1Y, M2) is reassembled
 * into a JCMessage and decrypted with the private key to recover the AES key. That key and the
 * cipher's IV then decrypt the hex message body. Call privateParams and one of the cipherText
 * overloads before decrypt, which reads both fields. The mode field decides whether only the key
 * is returned and whether JSON unescaping runs, and the text is then cut to the stored SLEN.
 */
package im.sum.crypto.adaptors;

import com.google.common.base.Preconditions;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.debuger.DebugArg;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.event.EventController;
import im.sum.utils.Log;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Chained builder: set the private parameters and the cipher text, then call decrypt().
 */
public class DecryptHelper {

  private Mode mode = Mode.NON;
  private JCipher cipher;
  private CryptoParameters privateParams;

  public DecryptHelper() {

  }

  public DecryptHelper privateParams(CryptoParameters cryptoParams) {
    Preconditions.checkNotNull(cryptoParams, "CryptoParams is NULL");
    this.privateParams = cryptoParams;
    return this;
  }

  public DecryptHelper cipherText(String JCipherText) {
    Preconditions.checkNotNull(JCipherText, "CipherText is NULL");
    this.cipher = new JCipher(JCipherText);
    return this;
  }

  /**
   * The key field of the message data feeds the JCipher constructor, and the message body is
   * attached separately.
   */
  public DecryptHelper cipherText(MessageData m) {
    Preconditions.checkNotNull(m, "CipherText is NULL");
    cipher = new JCipher(m.getKey());
    cipher.setMessage(m.getMessage());
    return this;
  }

  public String decrypt() {
    String result;
    try {
      byte[] key = decriptionAESKey(cipher, privateParams);
      byte[] initVector = (Crypto.hexStringToByteArray(cipher.getIV()));
      if (mode == Mode.ONLY_KEY) {
        // ONLY_KEY returns the normalised 32-byte AES key as hex and never touches the message
        // body.
        result = Crypto.bytesToHex(key);
      } else {
        byte[] message = Crypto.hexStringToByteArray(cipher.getMessage());
        byte[] decodedMessage = Crypto.decrypt(message, key, initVector);
        result = new String(decodedMessage, Charset.forName("UTF-8"));
        if (mode != Mode.NON_ESCAPER) {
          result = StringEscapeUtils.unescapeJson(result);
        }
        // SLEN holds the character count of the text before escaping at encryption time, so after
        // unescaping the text is trimmed back to it and any surplus characters are dropped.
        if (result.length() > cipher.getSLEN()) {
          result = result.substring(0, cipher.getSLEN());
        }
      }
    } catch (Exception e) {
      EventController.e(DebugArg.newBuilder().line(64).sources(this).exception(e).additional("decrypt: " + cipher).build());
      Preconditions.checkArgument(false, e);
      result = "Can't decrypt";
    }
    return result;
  }

  // Normalizes the decrypted AES key to 32 bytes: keeps the last 32 bytes or left-pads with zeros.
  private byte[] decriptionAESKey(JCipher jCiphText, CryptoParameters privateJSONKey) {
    String jKey = getKey(jCiphText);
    byte[] decodeKey = Crypto.decruptEC(privateJSONKey.getPrivateKey(), jKey);

    byte[] newKey = null;
    if (decodeKey.length > 32) {
      Log.d("KEYCHECK", "key length > 32 " + decodeKey.length);
      newKey = Arrays
          .copyOfRange(decodeKey, decodeKey.length - 32, decodeKey.length - 32 + 32);
    } else if (decodeKey.length == 32) {
      Log.d("KEYCHECK", "key length = 32 " + decodeKey.length);
      newKey = Arrays.copyOfRange(decodeKey, 0, decodeKey.length + 32 - 32);
    } else if (decodeKey.length < 32) {
      newKey = new byte[32];
      Log.d("KEYCHECK", "key length < 32 " + decodeKey.length);
      for (int i = 0; i < 32; i++) {
        newKey[i] = 0;
      }
      // Example: a 30-byte key gives diff 2, so bytes 0 and 1 stay zero and the decrypted bytes
      // fill positions 2 through 31.
      int diff = 32 - decodeKey.length;
      for (int i = diff; i < 32; i++) {
        newKey[i] = decodeKey[i - diff];
      }

    }
    return ((newKey != null) ? newKey : decodeKey);
  }

  /**
   * Copies only the three elliptic-curve fields into a fresh JCMessage, whose text form is what
   * decruptEC takes as input.
   */
  private String getKey(JCipher jcipher) {
    JCMessage jKey = new JCMessage();
    jKey.setM1X(jcipher.getM1X());
    jKey.setM1Y(jcipher.getM1Y());
    jKey.setM2(jcipher.getM2());
    return jKey.toString();
  }
}
