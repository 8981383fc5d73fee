/*
 * Encrypts an image's bytes with the AES key and IV held in one CryptoParameters before passing
 * them to the chunked upload base class, and wraps that AES key for two parties.
 * setCompressedImage has to run before either getFormatted...Key method, because it sets the plain
 * and encrypted lengths (slen, clen) that both wrapped keys carry. The matching public key must
 * also be set before each key method is called. The chunk count is recomputed from the encrypted
 * length, so the chunks cover the ciphertext rather than the file on disk.
 */
package im.sum.loaders.uploaders;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCipher;

import org.bouncycastle.util.encoders.Hex;

public class CryptoUploadSupporter extends UploadSupporter {

    /**
     * clen is the encrypted length and slen the original length. Both stay null until
     * setCompressedImage succeeds.
     */
    protected Integer clen, slen;
    /**
     * One CryptoParameters per uploader, so the same key and IV encrypt the image and go into both
     * wrapped keys.
     */
    private CryptoParameters cryptoParams = new CryptoParameters();

    private String  myPubKey;
    private String  opponentPubKey;

    public CryptoUploadSupporter(String filePath) {
        super(filePath);
        setEncrypted(true);
    }

    public CryptoParameters getCryptoParams() {
        return cryptoParams;
    }

    @Override
    public void setCompressedImage(byte[] compressedImage) {

        try {
            // The plain length is taken before the parameter is reassigned to the ciphertext.
            slen = compressedImage.length;

            compressedImage = Crypto.encrypt(compressedImage, cryptoParams.getAESKey(), cryptoParams.getStaticIV());

            clen = compressedImage.length;

            // For example, a 25,008-byte ciphertext gives ceil(25008 / 10240) = 3 chunks.
            calculateChunks(clen);
        } catch (Exception e){
            // on failure the data is not passed on unencrypted
            throw new IllegalStateException("Image encryption failed", e);
        }
        // Reached only when encryption succeeded, so the base class always receives the
        // ciphertext.
        super.setCompressedImage(compressedImage);
    }

    public JCipher getFormattedMyKey() {
        // The raw AES key is hex-encoded, then encrypted with this side's public key. The IV, also
        // in hex, and both lengths go alongside it.
        String encodedKey = Hex.toHexString(cryptoParams.getAESKey());

        String encryptedAESKey = Crypto.encryptionEC(myPubKey, encodedKey);

        JCipher jKey = new JCipher(encryptedAESKey);

        jKey.setIV(Hex.toHexString(cryptoParams.getStaticIV()));
        jKey.setCLEN(clen);
        jKey.setSLEN(slen);

        return jKey;
    }

    /**
     * Same packaging as getFormattedMyKey, but the key is encrypted with the opponent's public
     * key.
     */
    public JCipher getFormattedOpponentKey() {
        String encodedKey = Hex.toHexString(cryptoParams.getAESKey());

        String encryptedAESKey = Crypto.encryptionEC(opponentPubKey, encodedKey);

        JCipher jKey = new JCipher(encryptedAESKey);

        jKey.setIV(Hex.toHexString(cryptoParams.getStaticIV()));
        jKey.setCLEN(clen);
        jKey.setSLEN(slen);

        return jKey;
    }

    protected void calculateChunks(int newLength) {
        // Uses the same 10,240-byte chunk size as the base constructor.
        chunksLength = (int) Math.ceil(newLength / 10240.0);
    }

    public void setOpponentPubKey(String opponentPubKey) {
        this.opponentPubKey = opponentPubKey;
    }

    public void setMyPubKey(String myPubKey) {
        this.myPubKey = myPubKey;
    }

    public Integer getSlen() {
        return slen;
    }

    public Integer getClen() {
        return clen;
    }
}
