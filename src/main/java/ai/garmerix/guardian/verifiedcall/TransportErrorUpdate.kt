package ai.garmerix.guardian.verifiedcall

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.RegistrationState
import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository.Snapshot

internal class TransportErrorUpdate(
    private val message: String,
) : (Snapshot) -> Snapshot {
    override fun invoke(snapshot: Snapshot): Snapshot {
        // Moves to RECONNECTING rather than FAILED, and keeps the transport message as
        // registrationError.
        return snapshot.copy(
            registrationState = RegistrationState.RECONNECTING,
            registrationError = message,
        )
    }
}
