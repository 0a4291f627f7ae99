/*
 * Static wrappers around two platform methods, setDecorFitsSystemWindows and
 * setAllowedAuthenticators, that exist only on newer Android API levels. Callers must invoke them
 * only on a device whose API level provides those methods.
 */
package app.raldaria.preview;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.Window;

public abstract class SystemCompat {

    /**
     * Passing false lets window content draw behind the system bars, so the app must apply insets
     * itself.
     */
    public static void disableDecorFitting(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    // Weak biometrics or the device credential.
    public static void allowAuthenticators(BiometricPrompt.Builder bb) {
        bb.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL
        );
    }
}
