/*
 * Encrypts text for a recipient's public key. The AES key and IV from CryptoParameters encrypt the
 * body, the AES key itself is encrypted with the elliptic-curve public key, and both land in one
 * JCipher. Call mode before plainText, because plainText decides on escaping when it runs. Call
 * publicECKey before encrypt.
 */
package im.sum.crypto.adaptors;

import com.google.common.base.Preconditions;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.escaper.translate.utiles.StringEscapeUtils;
import im.sum.utils.Log;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

/**
 * Chained builder: set the public key and the plain text, then call encrypt().
 */
public class EncryptHelper {

  private final String FORMAT = "UTF-8";
  private CryptoParameters publicParams;
  private Mode mode = Mode.WITH;
  private byte[] plaintext;
  /**
   * Character count of the text before escaping, later stored as SLEN so that decryption can trim
   * the unescaped result back to it.
   */
  private int slen;

  public EncryptHelper() {
  }

  public EncryptHelper publicECKey(String key) {
    publicParams = CryptoParameters.buildFromPub(key);
    return this;
  }

  public EncryptHelper plainText(final String plaintext) {
    try {
      this.slen = plaintext.length();
      this.plaintext = ((mode != Mode.NON_ESCAPER) ?  StringEscapeUtils.escapeJson(plaintext) : plaintext).getBytes(FORMAT);
    } catch (UnsupportedEncodingException e) {
      Preconditions.checkState(false, e);
    }
    return this;
  }

  public JSONObject encryptToJSON(){
    return encrypt().getJSONObject();
  }

  public JCipher encrypt() {
    if(mode != Mode.ONLY_KEY) {
      // ONLY_KEY needs no plaintext, since only the key fields and the IV are filled.
      Preconditions.checkNotNull(plaintext, "Pliantext is NULL");
    }
    Preconditions.checkNotNull(publicParams, "publicParams is NULL");

    JCipher result;
    try {
      byte[] aesKey = publicParams.getAESKey();
      byte[] iv = publicParams.getIV();
      // encryption key
      JCMessage jKey = encryptionAESKey(publicParams.getPublicJSONKey(), aesKey);

      result = new JCipher();
      result.setM1X(jKey.getM1X());
      result.setM1Y(jKey.getM1Y());
      result.setM2(jKey.getM2());
      result.setIV(Crypto.bytesToHex(iv).toLowerCase());
      if (mode != Mode.ONLY_KEY) {
        result.setMessage(Crypto.bytesToHex(Crypto.encrypt(plaintext, aesKey, iv)).toLowerCase());
      }
      if(mode == Mode.WITH) {
        // CLEN is the UTF-8 byte count after escaping. It differs from SLEN when escaping adds
        // characters or when a character takes several bytes.
        result.setCLEN(plaintext.length);
        result.setSLEN(slen);
      }
    } catch (Exception e) {
      Preconditions.checkState(false, e.getMessage());
      result = null;
    }
    return result;
  }

  private JCMessage encryptionAESKey(String publicKey, byte[] aesKey) {
    // The AES key travels as its hex string, which is what encryptionEC encrypts.
    String str = Hex.toHexString(aesKey);
    String encryptedAESKey = Crypto.encryptionEC(publicKey, str);
    Log.d("EncryptDecryptProcessTest",encryptedAESKey);
    return new JCMessage(encryptedAESKey);
  }

  public EncryptHelper mode(Mode mode) {
    this.mode = mode;
    return this;
  }
}
