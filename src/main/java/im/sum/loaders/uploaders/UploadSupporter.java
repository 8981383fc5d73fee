/*
 * Splits upload content into 10,240-byte chunks that nextChunck returns one per call. The chunk
 * count, position, type and end flag live in fields inherited from AbstractSupporter. The
 * constructor sets the count from the file's size on disk and the type to SIMPLE, and nextChunck
 * dispatches on the type's numeric value. Only the image path returns data: it slices
 * compressedImage, which must be set first.
 */
package im.sum.loaders.uploaders;

import android.os.Environment;

import im.sum.loaders.AbstractSupporter;
import im.sum.utils.Log;

import java.io.File;
import java.util.Arrays;

public class UploadSupporter extends AbstractSupporter {

    /**
     * Built once at class load from the external storage root.
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SafeUM/Upload/";

    public UploadSupporter(String filePath) {
        this.file = new File(filePath);

        type = FileType.SIMPLE;
        // For example, a 25,000-byte file gives ceil(2.44) = 3 chunks, and an empty file gives 0.
        chunksLength = (int) Math.ceil(file.length() / 10240.0);

        currentChunk = 0;
    }

    /**
     * Any exception, including a read past the last chunk, makes this return null and sets
     * endOfFile. currentChunk is advanced in finally, so even a failed call moves the position.
     */
    public byte[] nextChunck() {
        byte[] chunck = null;

        try {
            Log.d("FILEDEV", "chunksLength - " + chunksLength);
            Log.d("FILEDEV", "type - " + type);

            if (isEOF()) throw new Exception("Current number of chunck is more then chunck's length. Chunck - "
                    + currentChunk + ". Chunck's length is " + chunksLength + ".");

            // Values 1, 2 and 3 select simple, image and preview. Any other value leaves chunck
            // null.
            switch (type.value()) {
                case 1:
                    chunck = nextSimple();
                    break;
                case 2:
                    chunck = nextImage();
                    break;
                case 3:
                    chunck = nextPreview();
                    break;
            }
        } catch (Exception e){
            Log.d("FILEDEV", "Exception - " + e);
            endOfFile = true;
        }
        finally {
            currentChunk++;
        }

        return chunck;
    }

    private byte[] nextImage() {
        byte[] chunck;
        int start, end;

        // These are byte offsets, so chunk 2 covers 20480 up to 30720.
        start = currentChunk * 10240;
        end = start + 10240;

        Log.d("FILEDEV", "start - " + start);
        Log.d("FILEDEV", "end - " + end);

        // The test is strict. With a 20,480-byte image, chunk 1 has end 20480, which is not
        // greater, so the else branch copies 10240..20480 and marks end of file.
        if (compressedImage.length > end) {
            chunck = Arrays.copyOfRange(compressedImage, start, end);
        } else {
            endOfFile = true;
            chunck = Arrays.copyOfRange(compressedImage, start, compressedImage.length);
        }

        return chunck;
    }


    private byte[] nextPreview() {
        return null;
    }


    private byte[] nextSimple() {
        return null;
    }
}
