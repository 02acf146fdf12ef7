/*
 * Robolectric tests of MainActivity.authenticate: before each test a prompt titled "Sign in" is
 * opened, then the shadow prompt is driven to success, error, rejection or cancel. The main looper
 * is idled so that posted answers reach the RecordingCallback. The checks pin that each request
 * gets one answer, a map of authenticated and reason, and that a rejected attempt on its own
 * answers nothing.
 */
package com.prisarel.prisarel_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricPromptTest {
    private MainActivity activity;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void showPrompt() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.authenticate("Sign in", callback);
    }

    @Test
    public void successAnswersOnce() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Sign in", prompt.getTitle());
        assertEquals("Cancel", prompt.getNegativeButtonText());
        // 255 is the BIOMETRIC_WEAK authenticator set that BiometricStatus also queries.
        assertEquals(255, prompt.getAllowedAuthenticators());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Answers are posted to the main looper, so they appear only after it is idled.
        idle();

        assertEquals(Arrays.asList(answer(true, "succeeded")), callback.answers);
    }

    @Test
    public void errorAnswersWithTheSystemText() {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.");
        idle();

        assertEquals(Arrays.asList(answer(false, "Too many attempts.")), callback.answers);
    }

    @Test
    public void rejectedAttemptLeavesTheRequestOpen() {
        // A single rejected attempt must not answer; the prompt stays open for another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertEquals(Arrays.asList(), callback.answers);

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(Arrays.asList(answer(true, "succeeded")), callback.answers);
    }

    @Test
    public void cancelAnswersFirstAndNothingAfter() {
        // The negative button's listener is private, so reflection fetches it to press Cancel as a
        // user would.
        Object negativeButton = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener cancel = ReflectionHelpers.getField(negativeButton, "listener");

        cancel.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        // The system's later cancel error must not add a second answer; only the "cancelled" one
        // counts.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled.");
        idle();

        assertEquals(Arrays.asList(answer(false, "cancelled")), callback.answers);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> answer(boolean authenticated, String reason) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("authenticated", authenticated);
        map.put("reason", reason);
        return map;
    }
}
