/*
 * Two small builder helpers. One adds a Cancel negative button whose clicks run the
 * CancelClickListener on the given executor. The other wraps an output list, executor and callback
 * into a SessionConfiguration of the given session type.
 */
package app.prompt;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import camera.SessionCallback;

public abstract class PromptUtils {
    public static BiometricPrompt.Builder withCancelButton(BiometricPrompt.Builder builder, Executor executor, CancelClickListener listener) {
        return builder
                .setNegativeButton("Cancel", executor, listener);
    }

    public static SessionConfiguration createSessionConfig(int sessionType, ArrayList outputs, Executor executor, SessionCallback callback) {
        return new SessionConfiguration(sessionType, outputs, executor, callback);
    }
}
