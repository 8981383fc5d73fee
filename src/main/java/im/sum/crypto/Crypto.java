package im.sum.crypto;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * Hashes, hex, AES-256-CBC with PKCS#7 padding, and the EC wrapping of AES keys (EllipticCrypto)
 * used by the message, file and login code.
 */
public class Crypto {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String sha256(String text) {
        return bytesToHex(sha256binary(text));
    }

    public static byte[] sha256binary(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return Hex.decode(hex);
    }

    public static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws InvalidCipherTextException {
        return aes(true, plain, key, iv);
    }

    public static byte[] decrypt(byte[] cipher, byte[] key, byte[] iv) throws InvalidCipherTextException {
        return aes(false, cipher, key, iv);
    }

    /**
     * Push payload: hex cipher text and hex IV, AES key = SHA-256 of the account session.
     */
    public static String decrypt(String message, String session, String iv) throws InvalidCipherTextException {
        return new String(decrypt(hexStringToByteArray(message), sha256binary(session),
                hexStringToByteArray(iv)), UTF8);
    }

    private static byte[] aes(boolean encryption, byte[] data, byte[] key, byte[] iv)
            throws InvalidCipherTextException {
        PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        aes.init(encryption, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[aes.getOutputSize(data.length)];
        int length = aes.processBytes(data, 0, data.length, out, 0);
        length += aes.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    /**
     * Wraps the value of hexPlain for the public key {"x","y"}; returns {"m1x","m1y","m2"}.
     */
    public static String encryptionEC(String publicKey, String hexPlain) {
        EllipticCrypto ec = new EllipticCrypto();
        ec.SetPublicAsJSON(publicKey);
        ec.SetPlain(new BigInteger(hexPlain, 16));
        ec.Encrypt();
        return ec.GetCryptogramAsJSON();
    }

    /**
     * Unwraps {"m1x","m1y","m2"} with the private key. The bytes are those of the restored number,
     * so they may be shorter than the wrapped value or carry a leading sign byte.
     */
    public static byte[] decruptEC(BigInteger privateKey, String cryptogram) {
        EllipticCrypto ec = new EllipticCrypto();
        ec.SetPrivate(privateKey);
        ec.SetCryptogramAsJSON(cryptogram);
        ec.Decrypt();
        return ec.GetRestoredText().toByteArray();
    }

    /**
     * The AES key of a JCipher, unwrapped with the own private key and brought to 32 bytes.
     */
    public static byte[] decriptionAESKey(JCipher cipher, CryptoParameters own) {
        JCMessage key = new JCMessage();
        key.setM1X(cipher.getM1X());
        key.setM1Y(cipher.getM1Y());
        key.setM2(cipher.getM2());
        byte[] decoded = decruptEC(own.getPrivateKey(), key.toString());
        byte[] result = new byte[32];
        int length = Math.min(decoded.length, 32);
        System.arraycopy(decoded, decoded.length - length, result, 32 - length, length);
        return result;
    }
}
