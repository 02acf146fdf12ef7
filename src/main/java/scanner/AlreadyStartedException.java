/*
 * Checked exception with no message; the scanner tests expect MOBILE_SCANNER_ALREADY_STARTED_ERROR
 * for it.
 */
package scanner;

public final class AlreadyStartedException extends Exception {
}
