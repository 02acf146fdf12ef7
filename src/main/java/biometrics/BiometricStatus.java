package biometrics;

import android.hardware.biometrics.BiometricManager;

public abstract class BiometricStatus {
    /**
     * Asks the manager about BIOMETRIC_WEAK (255), the set that PromptConfig allows.
     */
    public static int canAuthenticate(BiometricManager biometricManager) {
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }
}
