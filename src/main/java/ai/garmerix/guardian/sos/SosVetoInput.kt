package ai.garmerix.guardian.sos

import ai.garmerix.guardian.behavioural.CallDirection
import ai.garmerix.guardian.behavioural.ContactHistoryResult
import ai.garmerix.guardian.behavioural.Signal

/**
 * Inputs for [SosVetoEngine]. Phone numbers are normalized inside the engine.
 */
data class SosVetoInput(
    val callerNumber: String?,
    val callDirection: CallDirection,
    val nomineePhones: Set<String>,
    val inContacts: Signal<Boolean>,
    val contactHistory: Signal<ContactHistoryResult>,
    val institutionDirectoryMatch: Boolean,
    val markedSafe: Boolean
)
