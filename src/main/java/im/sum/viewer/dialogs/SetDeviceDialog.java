/*
 * Declares an empty dialog class with no fields or methods.
 */
package im.sum.viewer.dialogs;

public class SetDeviceDialog {
}
