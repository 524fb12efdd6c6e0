/*
 * Snapshot transform that silentTokenRecovery applies when the token endpoint can't be reached. It
 * marks registration FAILED with a fixed retry message, and the stored session isn't cleared.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal object SilentRecoveryFailedUpdate : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            registrationState = RegistrationState.FAILED,
            registrationError = "Couldn't refresh your Verified Call connection. It will retry automatically.",
        )
    }
}
