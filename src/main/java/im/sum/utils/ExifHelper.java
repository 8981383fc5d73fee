/*
 * Copies a fixed set of EXIF tags between two JPEG files through ExifInterface. readExifData
 * snapshots the source's non-null tags into a map, and writeExifData applies that map to the
 * destination and saves it. The source must therefore be opened before reading and the destination
 * before writing; the map is kept between calls, so one read can be written to several
 * destinations.
 */
package im.sum.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies EXIF tags from one JPEG file to another: createInFile, readExifData, then createOutFile,
 * writeExifData.
 */
public class ExifHelper {

    /**
     * Only these tags are carried over; any other tag in the source is ignored.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_ISO,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE
    };

    private ExifInterface inFile;
    private ExifInterface outFile;
    private final Map<String, String> values = new HashMap<>();

    public void createInFile(String path) throws IOException {
        inFile = new ExifInterface(path);
    }

    public void createOutFile(String path) throws IOException {
        outFile = new ExifInterface(path);
    }

    public void readExifData() {
        // Clearing first keeps tags from an earlier source out of this copy.
        values.clear();
        for (String tag : TAGS) {
            String value = inFile.getAttribute(tag);
            if (value != null) {
                values.put(tag, value);
            }
        }
    }

    public void writeExifData() throws IOException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            outFile.setAttribute(entry.getKey(), entry.getValue());
        }
        // Rewrites the destination file; tags the source lacked keep whatever value the
        // destination already had.
        outFile.saveAttributes();
    }
}
