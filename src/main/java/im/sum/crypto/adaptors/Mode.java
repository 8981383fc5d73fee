/*
 * Selects how the helpers handle escaping, the length fields and the message body.
 */
package im.sum.crypto.adaptors;

public enum Mode {
 NON, WITH, NON_ESCAPER, ONLY_KEY
}
