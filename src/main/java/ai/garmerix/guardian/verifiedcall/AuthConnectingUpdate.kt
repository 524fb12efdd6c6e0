package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal object AuthConnectingUpdate : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        // Clears registrationError so an earlier failure message doesn't linger while connecting.
        return snapshot.copy(
            registrationState = RegistrationState.CONNECTING,
            registrationError = null,
        )
    }
}
