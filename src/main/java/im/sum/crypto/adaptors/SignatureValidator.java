/*
 * Wraps EllipticCrypto to check a signature: set the public key, the hex plain value and the JSON
 * signature, then validate asks the same instance to verify them.
 */
package im.sum.crypto.adaptors;

import com.google.common.base.MoreObjects;

import im.sum.crypto.EllipticCrypto;
import im.sum.crypto.JKey;

import java.math.BigInteger;

public class SignatureValidator {

  private EllipticCrypto ec;

  public SignatureValidator() {
    ec = new EllipticCrypto();
  }

  public SignatureValidator setPublicKey(JKey key) {
    ec.SetPublicAsJSON(key.toString());
    return this;
  }

  /**
   * The plain value must be hex; any other text throws NumberFormatException.
   */
  public SignatureValidator setPlain(String plain) {
    ec.SetPlain(new BigInteger(plain, 16));
    return this;
  }

  public SignatureValidator setSignature(String signature) {
    ec.SetSignatureAsJSON(signature);
    return this;
  }

  public boolean validate() {
    return ec.VerifySignature();
  }

  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("ec", ec.toString())
        .toString();
  }
}
