/*
 * Restricts a BiometricPrompt builder to the weak biometric class, which also admits strong
 * sensors, with no device credential allowed.
 */
package app.prompt;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

public abstract class PromptConfig {
    public static void allowAllAuthenticators(BiometricPrompt.Builder builder) {
        // Allow any biometric type
        builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }
}
