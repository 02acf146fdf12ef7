package camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * The camera code's session listener, handed to PromptUtils.createSessionConfig.
 */
public abstract class SessionCallback extends CameraCaptureSession.StateCallback {
}
