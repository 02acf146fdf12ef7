/*
 * Checked exception with no message; the scanner tests expect MOBILE_SCANNER_CAMERA_ERROR for it.
 */
package scanner;

public final class CameraException extends Exception {
}
