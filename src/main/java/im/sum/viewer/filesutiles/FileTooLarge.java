package im.sum.viewer.filesutiles;

/**
 * A picked file is larger than the upload allows.
 */
public class FileTooLarge extends Exception {
}
