/*
 * Inflates a zlib stream held fully in memory and decodes the result as UTF-8 text.
 */
package im.sum.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib-compressed binary frames from the server into text.
 */
public class Zip {

    public static String decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Twice the input size is only a starting guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while the inflater needs more input or a preset dictionary means the
                // stream ended early; without this throw the loop would spin forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated data");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            // Releases the inflater's native memory even when inflation throws.
            inflater.end();
        }
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
