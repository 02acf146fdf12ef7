/*
 * Sends one error to a ResultCallback, always with null details, in one of two modes chosen by
 * constructor argument order. Callback first gives a Bluetooth print error. Exception first maps
 * scanner exception types to error codes. The run method reads the mode once and makes exactly one
 * error call.
 */
package app.prompt;

import channel.ResultCallback;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;

public final class ErrorReportTask implements Runnable {

    /**
     * Kind 0: the exception's message becomes the error text, or a fixed fallback when the message
     * is null.
     */
    public ErrorReportTask(ResultCallback resultCallback, Exception exc) {
        this.kind = 0;
        this.result = resultCallback;
        this.error = exc;
    }

    /**
     * Kind 1: argument order alone selects the scanner mode.
     */
    public ErrorReportTask(Exception exc, ResultCallback resultCallback) {
        this.kind = 1;
        this.error = exc;
        this.result = resultCallback;
    }

    public final int kind;
    public final ResultCallback result;
    public final Exception error;

    @Override
    public final void run() {
        int i = this.kind;
        ResultCallback resultCallback = this.result;
        Exception exc = this.error;
        switch (i) {
            case 0:
                resultCallback.error("BT_PRINT_ERR", exc.getMessage() != null ? exc.getMessage() : "Bluetooth print failed.", null);
                return;
            default:
                // Type checks run in order and the first match wins. For example, an exception
                // that is only a NoCameraException yields MOBILE_SCANNER_NO_CAMERA_ERROR, and
                // anything unmatched falls to the generic code.
                if (exc instanceof AlreadyStartedException) {
                    resultCallback.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    return;
                }
                if (exc instanceof CameraException) {
                    resultCallback.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                    return;
                } else if (exc instanceof NoCameraException) {
                    resultCallback.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                    return;
                } else {
                    resultCallback.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                    return;
                }
        }
    }
}
