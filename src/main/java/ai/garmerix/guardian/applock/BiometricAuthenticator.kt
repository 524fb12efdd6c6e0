/*
 * Checks whether weak biometrics or the device screen lock can verify the user, then shows a
 * system prompt that reports success or a terminal error through callbacks. The availability check
 * and the prompt use the same authenticator set.
 */
package ai.garmerix.guardian.applock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Thin wrapper over androidx.biometric. */
object BiometricAuthenticator {

    // BIOMETRIC_WEAK | DEVICE_CREDENTIAL.
    private const val ALLOWED_AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Returns the raw BiometricManager status code, not a boolean, so callers can tell why
     * authentication is unavailable.
     */
    fun canAuthenticate(context: Context): Int =
        BiometricManager.from(context.applicationContext).canAuthenticate(ALLOWED_AUTHENTICATORS)

    fun isAvailable(context: Context): Boolean =
        canAuthenticate(context) == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // The callbacks run on the main thread, so onSuccess and onError may update UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                onError(errString.toString())

            // onAuthenticationFailed (one-off non-match) is not overridden —
            // the prompt stays open for a retry; only a terminal error is reported.
        })
        // Device credential is allowed, so no negative button is set; the system offers the
        // fallback to PIN, pattern or password.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Garmerix Guardian")
                .setSubtitle("Verify it's you to view protection")
                .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                .build()
        )
    }
}
