/*
 * Snapshot transform that clearSessionAndNotify applies after even the session cookie is rejected.
 * It sets AUTH_FAILED and keeps reason as registrationError.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class SilentRecoveryAuthFailedUpdate(
    private val reason: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            registrationState = RegistrationState.AUTH_FAILED,
            registrationError = reason,
        )
    }
}
