/*
 * Snapshot transform for a successful registration: sets REGISTERED, records username as
 * myUsername and clears registrationError so an earlier failure message no longer shows.
 */
package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class RegisteredUpdate(
    private val username: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        return snapshot.copy(
            registrationState = RegistrationState.REGISTERED,
            myUsername = username,
            registrationError = null,
        )
    }
}
