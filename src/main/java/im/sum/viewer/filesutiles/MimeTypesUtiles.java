/*
 * Resolves a file name's extension to a MIME type, first through a small table of image and video
 * types, then through the platform's MimeTypeMap, and otherwise DEFAULT_TYPE.
 */
package im.sum.viewer.filesutiles;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guesses a MIME type from a file name. The result is never null: unknown names give
 * application/octet-stream, since callers test it with contains().
 */
public class MimeTypesUtiles {

    public static final String DEFAULT_TYPE = "application/octet-stream";

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("webp", "image/webp");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("webm", "video/webm");
        TYPES.put("mkv", "video/x-matroska");
        TYPES.put("avi", "video/x-msvideo");
        TYPES.put("mov", "video/quicktime");
    }

    public static String guessContentTypeFromName(String path) {
        if (path == null) return DEFAULT_TYPE;
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name, so "dir.v2/file" has no
        // extension and gets the default.
        if (dot < 0 || dot < path.lastIndexOf('/')) return DEFAULT_TYPE;
        // Lower-cased so "PHOTO.JPG" matches "jpg"; a trailing dot gives an empty extension, which
        // falls through to the default unless MimeTypeMap knows it.
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = TYPES.get(ext);
        // Consulted only for extensions the table lacks, so the table wins wherever both know a
        // type.
        if (type == null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : DEFAULT_TYPE;
    }

    public static String getContentType(File file) {
        // A null file is treated like a null path and yields DEFAULT_TYPE.
        return guessContentTypeFromName(file == null ? null : file.getName());
    }
}
