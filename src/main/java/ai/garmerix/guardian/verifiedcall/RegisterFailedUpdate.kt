/*
 * Snapshot transform that marks registration FAILED and stores reason as registrationError. Unlike
 * AuthInvalidUpdate and SilentRecoveryAuthFailedUpdate, it uses FAILED rather than AUTH_FAILED.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class RegisterFailedUpdate(
    private val reason: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            registrationState = RegistrationState.FAILED,
            registrationError = reason,
        )
    }
}
