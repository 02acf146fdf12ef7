package util;

import java.io.Closeable;

public abstract class Closeables {
    /**
     * Closes the closeable after cause was thrown; a failure to close is added to cause as
     * suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
