/*
 * Holds the state shared by file transfer helpers: the target file or a bare name, the chunk
 * counter and total, the expected hash, an in-memory byte buffer, and flags for encryption and end
 * of file. Subclasses fill these fields and transfer code reads them through the getters.
 */
package im.sum.loaders;

import im.sum.chat.Utils;

import java.io.File;

public abstract class AbstractSupporter {

    /**
     * Each constant carries an integer code that callers switch on through value(). Only PREWIEV
     * sets the two size fields; the others leave them at 0.
     */
    public enum FileType {
        SIMPLE(1),
        IMAGE(2),
        PREWIEV(3, 100, 100);

        private int value;

        private int height;
        private int weight;

        FileType(int value) {
            this.value = value;
        }

        FileType(int value, int weight, int height) {
            this.value = value;
            this.height = height;
            this.weight = weight;
        }

        public int value() {
            return value;
        }
    }

    protected boolean isEncrypted;

    protected String fileName;

    protected int currentChunk;
    protected boolean endOfFile;

    protected FileType type;
    protected File file;
    protected int chunksLength;
    protected String hashValue;

    protected byte[] compressedImage;


    public String getFilePath() {
        return file.getPath();
    }

    public File getFile() {
        return file;
    }

    /* getters and setters */

    public String getFileName() {
        // Falls back to the stored name when no File has been set, which is the case for preview
        // downloads.
        return file != null ? file.getName() : fileName;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public byte[] getCompressedImage() {
        return compressedImage;
    }

    public void setCompressedImage(byte[] compressedImage) {
        this.compressedImage = compressedImage;
        // Setting the bytes also recomputes the hash and the chunk count, so the three stay
        // consistent. Chunks are 10240 bytes, so 25000 bytes gives ceil(2.44) = 3 chunks.
        this.hashValue = Utils.getSHA512FromByteContent(compressedImage);
        this.chunksLength = (int) Math.ceil(compressedImage.length / 10240.0);
    }

    public int getChunksNumber() {
        return chunksLength;
    }

    public String getHashValue() {
        return hashValue;
    }

    public int getCurrentChunk() {
        return currentChunk;
    }

    public void setCurrentChunk(int currentChunk) {
        this.currentChunk = currentChunk;
    }

    public boolean isEOF() {
        return endOfFile;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    protected void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }
}
