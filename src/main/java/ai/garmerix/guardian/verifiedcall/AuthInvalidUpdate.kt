package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class AuthInvalidUpdate(
    private val reason: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        // Sets the same fields as SilentRecoveryAuthFailedUpdate: AUTH_FAILED, with the given
        // reason as registrationError.
        return snapshot.copy(
            registrationState = RegistrationState.AUTH_FAILED,
            registrationError = reason,
        )
    }
}
