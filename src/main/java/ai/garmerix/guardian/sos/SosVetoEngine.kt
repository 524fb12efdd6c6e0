/*
 * Turns one SosVetoInput into an evaluation by running every check in turn and collecting each
 * veto that applies into a set, so several vetoes can hold at once.
 */
package ai.garmerix.guardian.sos

import ai.garmerix.guardian.behavioural.CallDirection
import ai.garmerix.guardian.behavioural.Signal

/**
 * Evaluates veto conditions. Every veto that applies ends up in [SosVetoEvaluation.blockedBy];
 * an evaluation with no vetoes is clear.
 */
object SosVetoEngine {

    fun evaluate(input: SosVetoInput): SosVetoEvaluation {
        val blocked = mutableSetOf<SosVeto>()

        if (input.callDirection == CallDirection.OUTBOUND) {
            blocked += SosVeto.V7_OUTBOUND_CALL
        }

        val callerNorm = normalizePhoneForMatch(input.callerNumber)
        // A blank normalized caller skips V1, so it cannot match a blank nominee entry.
        if (callerNorm.isNotBlank()) {
            val nomineeNorm = input.nomineePhones.map { normalizePhoneForMatch(it) }.toSet()
            if (callerNorm in nomineeNorm) {
                blocked += SosVeto.V1_CALLER_IS_NOMINEE
            }
        }

        val inContacts = input.inContacts
        val contactHistory = input.contactHistory
        // If either signal is Unavailable, the check fails closed. The known-number test runs only
        // when both signals are Known.
        if (inContacts is Signal.Unavailable || contactHistory is Signal.Unavailable) {
            blocked += SosVeto.V2_UNAVAILABLE_FAIL_CLOSED
        } else if (inContacts is Signal.Known && contactHistory is Signal.Known) {
            val hist = contactHistory.value
            // Any one fact suffices: a number not in contacts and never dialled out is still
            // vetoed by 7+ days of two-way history.
            val knownNumber =
                inContacts.value ||
                    hist.everDialledOut ||
                    hist.twoWayHistoryAtLeast7Days
            if (knownNumber) {
                blocked += SosVeto.V2_KNOWN_NUMBER
            }
        }

        if (input.institutionDirectoryMatch) {
            blocked += SosVeto.V3_INSTITUTION_DIRECTORY_MATCH
        }

        if (input.markedSafe) {
            blocked += SosVeto.V4_USER_MARKED_SAFE
        }

        return SosVetoEvaluation(blocked)
    }
}
