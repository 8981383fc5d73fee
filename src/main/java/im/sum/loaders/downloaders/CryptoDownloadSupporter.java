/*
 * Download helper for encrypted files. init() derives an AES key and IV from the message's key and
 * the given crypto parameters. Chunks are then collected in memory, and finishDownloading() hashes
 * the encrypted bytes with SHA-512, decrypts them and writes the plain bytes to the target file.
 * init() must succeed before image chunks arrive, or readImage throws.
 */
package im.sum.loaders.downloaders;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import im.sum.crypto.AESBufferedAdapter;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.loaders.AbstractSupporter;
import im.sum.utils.Log;

import java.io.IOException;

public class CryptoDownloadSupporter extends DownloadSupporter{
    private static final String TAG = CryptoDownloadSupporter.class.getSimpleName();

    private AESBufferedAdapter aes;
    private byte[] AESKey;
    private byte[] iv;
    private boolean isInitialized;


    public CryptoDownloadSupporter(MessageData messData, AbstractSupporter.FileType fileType) {
        super(messData, fileType);

        setEncrypted(true);

        Log.d(TAG, "CryptoDownloadSupporter()");
    }

    @Override
    public void clearStreams() {
        super.clearStreams();
    }

    /**
     * Returns true only when the key, the IV and the decrypting adapter are all built. Any
     * exception returns false and leaves isInitialized as it was.
     */
    public boolean init(CryptoParameters cp) {
        try {

            JCipher jCip = new JCipher(getMessData().getKey());

            AESKey = jCip.getAESKey(cp);
            iv = jCip.getIVArray();

            aes = new AESBufferedAdapter(AESKey, iv, AESBufferedAdapter.AESMode.DECRIPTION);

            isInitialized = true;

            return isInitialized;

        } catch (Exception exception) {
            Log.d(TAG, "Exception: " + exception);

            return false;
        }
    }

    /* Extend DownloadSupporter interface */

    @Override
    protected void  readImage(byte[] chunk) throws IOException {
        if(!isInitialized) {
            throw new IOException("AESBufferedAdapter wasn't init correct. Check init(CryptoParametrs cp) method.");
        }

        Log.d(TAG, "chunk" + getCurrentChunk() + " lenght " + chunksLength);

        // Chunks go to the in-memory buffer rather than to a file stream, because
        // finishDownloading() decrypts the whole buffer at once.
        super.outputBinaryStream.write(chunk);
    }

    @Override
    public void finishDownloading() {
        Log.d(TAG, "finishDownloading " + fileName);

        try {

            byte[] temp = super.outputBinaryStream.toByteArray();

            HashFunction hf = Hashing.sha512();

            // The hash is taken over the ciphertext before decryption, so isHashValid() compares
            // the declared hash against the encrypted bytes.
            currentCode = hf.newHasher().putBytes(temp).hash();

            compressedImage = Crypto.decrypt(temp, AESKey, iv);

            Log.d(TAG, "path " + file);
            Log.d(TAG, "data " + compressedImage);

            Files.write(compressedImage, file);

        } catch (Exception exception) {
            Log.d(TAG, " Exception finishDownloading: " + exception);
            // Clearing the computed hash on any failure makes isHashValid() return false.
            currentCode = null;
        } finally {
            if (outputBinaryStream != null) {
                try {
                    outputBinaryStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
