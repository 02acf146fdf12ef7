/*
 * Robolectric tests of two prompt helpers. ErrorReportTask answers a callback with an error code
 * and message chosen by the exception's type. PromptUtils.createSessionConfig builds a camera2
 * SessionConfiguration from its parts.
 */
package com.prisarel.prisarel_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.util.Size;

import app.prompt.ErrorReportTask;
import app.prompt.PromptUtils;

import camera.SessionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scanner.AlreadyStartedException;
import scanner.CameraException;
import scanner.NoCameraException;

@RunWith(RobolectricTestRunner.class)
public class ScannerAndCameraTest {
    @Test
    public void eachScannerExceptionAnswersItsOwnCode() {
        RecordingCallback callback = new RecordingCallback();
        for (Exception exception : new Exception[]{new AlreadyStartedException(), new CameraException(),
                new NoCameraException(), new IllegalStateException("busy")}) {
            // Each task runs directly on this thread; every exception answers once, in order, with
            // null details.
            new ErrorReportTask(exception, callback).run();
        }

        assertEquals(Arrays.asList(
                Arrays.asList("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null),
                Arrays.asList("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null),
                Arrays.asList("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null),
                Arrays.asList("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)), callback.answers);
    }

    @Test
    public void sessionConfigurationHoldsWhatItWasGiven() {
        // Two output sizes check that the list is passed through whole and in order.
        ArrayList<OutputConfiguration> outputs = new ArrayList<>(Arrays.asList(
                new OutputConfiguration(new Size(1280, 720), SurfaceTexture.class),
                new OutputConfiguration(new Size(640, 480), SurfaceTexture.class)));
        // A direct executor, checked by identity, so the config must keep this same instance
        // rather than wrap it.
        Executor executor = Runnable::run;
        SessionCallback callback = new SessionCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
            }
        };

        // The high-speed session type shows that the type argument is passed through, not replaced
        // by the regular default.
        SessionConfiguration config = PromptUtils.createSessionConfig(SessionConfiguration.SESSION_HIGH_SPEED, outputs, executor, callback);

        assertEquals(SessionConfiguration.SESSION_HIGH_SPEED, config.getSessionType());
        assertEquals(outputs, config.getOutputConfigurations());
        assertSame(executor, config.getExecutor());
        assertSame(callback, config.getStateCallback());
    }
}
