/*
 * Sets up a Bouncy Castle AES cipher in CBC mode with block padding, keyed with the given key and
 * IV, for the encrypt or decrypt direction chosen by the enum.
 */
package im.sum.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.PaddedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

@SuppressWarnings("WeakerAccess")
public class AESBufferedAdapter {


    public enum AESMode {
        ENCRYPTION, DECRIPTION
    }

    private PaddedBlockCipher aes;

    public AESBufferedAdapter(byte[] key, byte[] iv, AESMode aesMode) {
        aes = new PaddedBlockCipher(new CBCBlockCipher(new AESEngine()));
        CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
        // Only ENCRYPTION passes true, and DECRIPTION initializes for decryption. The key must be
        // a valid AES length and the IV exactly one 16-byte block, or initialization throws.
        aes.init(aesMode == AESMode.ENCRYPTION, ivAndKey);
    }

}
