package im.sum.viewer.filesutiles;

/**
 * A picked file could not be uploaded.
 */
public class FileUploadException extends Exception {
}
