/*
 * Receives a file or preview in numbered chunks and checks its SHA-512 hash against the hash
 * carried in the message. The constructor reads the name, declared hash, parties and size from
 * MessageData, computes the chunk count and, except for previews, prepares a file under the
 * download directory. readChunck() routes each chunk by FileType: images are appended to the file
 * and previews to an in-memory buffer. finishDownloading() closes the sink and computes the actual
 * hash, and isHashValid() compares the two. Constructor failures are published as ERROR events
 * rather than thrown.
 */
package im.sum.loaders.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import im.sum.chat.Utils;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.argument.ErrorArgs;
import im.sum.loaders.AbstractSupporter;
import im.sum.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class DownloadSupporter extends AbstractSupporter {
    public final static String FILE_PATH = Environment.getExternalStorageDirectory() + "/SafeUM/Download/";
    public static final String TAG = DownloadSupporter.class.getSimpleName();

    /**
     * Hash of the received content. It stays null until finishDownloading() computes it, so
     * isHashValid() is false before then.
     */
    protected HashCode currentCode;
    private String downloadFilePath;
    private Integer id;
    private MessageData messData;
    private String receiver;
    private String sender;
    private String fileDestination;

    private String mimeType;

    /**
     * Hash declared by the sender, parsed as hex from the message text.
     */
    protected HashCode deceleratedCode;
    /**
     * In-memory sink for preview bytes. The crypto subclass also uses it for every chunk.
     */
    protected ByteArrayOutputStream outputBinaryStream = new ByteArrayOutputStream();
    protected FileOutputStream outputFileStream;


    public DownloadSupporter(MessageData messData, FileType fileType) {
        Preconditions.checkNotNull(messData);
        Preconditions.checkNotNull(fileType);

        // Any exception here, such as an unparseable hash or a rejected file name, stops
        // initialisation at that step and leaves the later fields unset.
        try {
            setId(messData.getID());
            setMessData(messData);
            setType(fileType);

            setEncrypted(messData.isEncrypted());

            fileName = messData.getFileName();
            hashValue = messData.getMessage();

            deceleratedCode = HashCode.fromString(hashValue);

            sender = messData.getSender();
            setReceiver(messData.getReceiver());

            int fileLength = messData.getFileSize();
            // Chunks are 10240 bytes: a 20480-byte file gives exactly 2 chunks, 20481 bytes gives
            // 3, and 0 bytes gives 0.
            chunksLength = (int) Math.ceil(fileLength / 10240.0);

            currentChunk = 0;

            fileDestination = messData.getFileDestination();

            downloadFilePath = resolveDownloadPath(messData.getFileName());

            // Previews are kept in memory only, so file stays null for them.
            if (fileType != FileType.PREWIEV) {
                prepareDirectory();
            }
        } catch (Exception exception) {
            Optional<ErrorArgs> errorArgs = ErrorArgs.newBuilder()
                    .exception(exception)
                    .sorces(DownloadSupporter.class)
                    .build();
            EventController.getInstance().onEvent(EventType.ERROR, errorArgs);
        }
    }

    public String getFileDestination() {
        return fileDestination;
    }

    /**
     * Canonical paths resolve ".." segments and links, so a name that ends up outside the download
     * directory is rejected. The returned path is still built from the raw name.
     */
    private static String resolveDownloadPath(String name) throws IOException {
        File base = new File(FILE_PATH).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return FILE_PATH + name;
    }

    private void prepareDirectory() {
        File storageDir = new File(FILE_PATH);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        Log.d(TAG, "path: " + downloadFilePath);

        file = new File(downloadFilePath);

        // An existing file with the same name is removed, so the first chunk creates a fresh file
        // instead of appending to old content.
        if (file.exists())
            file.delete();

        Log.d(TAG, "file: " + file);
    }

    public boolean isEmptyHash() {
        boolean isEmptyHash = false;

        // Only previews are hashed and compared; every other type returns false.
        if (type == FileType.PREWIEV) {
            byte[] currentFileRaw = outputBinaryStream.toByteArray();

            String currentHashCode = Utils.getSHA512FromByteContent(currentFileRaw);

            /* SHA-512 of empty content */
            String instacePreviewHash = "cf83e1357eefb8bdf1542850d66d8007d620e4050b5715dc83f4a921d36ce9ce47d0d13c5d85f2b0ff8318d2877eec2f63b931bd47417a81a538327af927da3e";

            isEmptyHash = instacePreviewHash.equals(currentHashCode);

        }

        return isEmptyHash;

    }

    public void finishDownloading() {

        Log.d("CFinishDownload", "outputBinaryStream.size() " + outputBinaryStream.size());

        // endOfFile is set first, so isEOF() reports true even if closing or hashing fails below.
        this.endOfFile = true;

        // This branch copies the buffer into compressedImage but does not compute currentCode.
        if (type == FileType.PREWIEV) {

            compressedImage = outputBinaryStream.toByteArray();
            try {
                outputBinaryStream.close();


            } catch (Exception exception) {
                Log.d("FILEDEV", "finishDownloading : " + exception);
            }

        } else {

            try {
                // The file is hashed only after its stream is closed, so every written byte is on
                // disk. If no chunk was ever written, the stream is null and no hash is computed.
                if (outputFileStream != null) {
                    outputFileStream.close();

                    ByteSource byteSource = Files.asByteSource(file);
                    currentCode = byteSource.hash(Hashing.sha512());
                }
            } catch (Exception exception) {
                Log.d("FILEDEV", "finishDownloading : " + exception);
            }
        }
    }

    public boolean isHashValid() {
        return deceleratedCode.equals(currentCode);
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    /* getters and setters */

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Decodes the buffered bytes on each call and replaces compressedImage with them. Any
     * exception returns null.
     */
    public Drawable getImage() {

        Log.d("FILEDEV", "getImage -> outputStream: " + outputBinaryStream);

        try {

            compressedImage = outputBinaryStream.toByteArray();

            Bitmap bitMap = BitmapFactory.decodeByteArray(compressedImage, 0, compressedImage.length);

            return new BitmapDrawable(bitMap);

        } catch (Exception exception) {
            Log.d("FILEDEV", "getImage exception: " + exception);
            return null;
        }
    }

    public MessageData getMessData() {
        return messData;
    }

    public void setMessData(MessageData messData) {
        this.messData = messData;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void readChunck(byte[] arrayOfBytes) {
        try {
            Log.d("FILEDEV", "chunksLength - " + chunksLength);
            Log.d("FILEDEV", "type - " + type);

			// Dispatches on the integer code rather than on the enum, so these case labels must
			// match FileType.value().
			switch (type.value()) {
                case 1://SIMPLE:
                    readSimple(arrayOfBytes);
                    break;
                case 2://IMAGE:
                    readImage(arrayOfBytes);
                    break;
                case 3://PREWIEV:
                    readPreview(arrayOfBytes);
                    break;
                default:
                    break;
            }


        } catch (Exception exception) {
            // A failing chunk marks end of file. currentChunk still advances in finally, so
            // isLast() counts failed chunks too.
            endOfFile = true;
        } finally {
            currentChunk++;
        }

    }

    protected void readImage(byte[] arrayOfBytes) throws IOException {
        // When the file exists, a stream is opened once in append mode and reused. When the file
        // is missing, a new stream is opened, which creates it.
        if (this.file.exists()) {
            if (this.outputFileStream == null) {
                outputFileStream = new FileOutputStream(this.file, true);
                outputFileStream.write(arrayOfBytes);
            } else {
                outputFileStream.write(arrayOfBytes);
            }

            Log.d("FILEDEV", "after write : " + file.getAbsolutePath());
        } else {

            outputFileStream = new FileOutputStream(this.file, false);
            outputFileStream.write(arrayOfBytes);

            Log.d("FILEDEV", "after write : " + file.getAbsolutePath());
        }
    }

    private void readPreview(byte[] arrayOfBytes) {
        try {
            outputBinaryStream.write(arrayOfBytes);
        } catch (IOException exception) {
            return;
        }
    }

    private void readSimple(byte[] arrayOfBytes) {

    }

    /**
     * Only previews reset their buffer. The fresh stream lets the same helper receive the content
     * again from empty.
     */
    public void clearStreams() {
        if (type == FileType.PREWIEV) {
            if (outputBinaryStream != null) {
                try {
                    outputBinaryStream.close();
                } catch (IOException exception) {
                    /* do nothing, just clear */
                }

                outputBinaryStream = new ByteArrayOutputStream();
            }
        }
    }

    /**
     * True once as many chunks have been read as the declared size implies; with 3 chunks it
     * becomes true after the third readChunck().
     */
    public boolean isLast() {
        return (currentChunk == chunksLength);
    }

    @Override
    public String toString() {
        return Utils.toJsonHelper(this)
                .add("fileName", fileName)
                .add("currentCode", currentCode)
                .add("downloadFilePath", downloadFilePath)
                .add("id", id)
                .add("messData", messData)
                .add("receiver", receiver)
                .add("sender", sender)
                .add("fileDestination", fileDestination)
                .add("mimeType", mimeType)
                .add("file", file)
                .add("type", type)
                .add("chunksLength", chunksLength)
                .add("hashValue", hashValue)
                .add("currentChunk", currentChunk)
                .add("endOfFile", endOfFile)
                .add("isEncrypted", isEncrypted)
                .toString();
    }

    /**
     * Truncates the target file to zero length without deleting it. Does nothing for previews,
     * which have no file.
     */
    public void clear() {
        if (file != null) {
            PrintWriter printWriter = null;

            try {
                printWriter = new PrintWriter(file);
                printWriter.print("");
            } catch (Exception ignored) {
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
            }
        }
    }
}
