/*
 * Turns detector outputs into the inputs that the SOS trigger and veto checks take.
 * buildTriggerInput maps an OTP correlation result to rule flags. buildVetoInput combines a
 * call-context snapshot with stored nominees, the institution directory and safe-number marks. The
 * live variant takes the snapshot currently held by BehaviouralCallContext.
 */
package ai.garmerix.guardian.sos

import ai.garmerix.guardian.behavioural.BehaviouralCallContext
import ai.garmerix.guardian.behavioural.CallContextSnapshot
import ai.garmerix.guardian.otpcontext.OtpCorrelationResult
import android.content.Context

/**
 * matchedRule is compared against one value per flag, so at most one of the R1, R6 and R5 flags is
 * true for a result. A null result leaves all three false, and isolation concepts pass through
 * unchanged.
 */
object SosSignalAdapter {

    /**
     * Maps the matched rule of an OTP correlation result into C1 trigger inputs.
     */
    fun buildTriggerInput(
        otpResult: OtpCorrelationResult?,
        isolationConceptsFired: Set<String>,
    ): SosTriggerInputBundle =
        SosTriggerInputBundle(
            r1TelecomSimCodeInInboxWithCodeRequest = otpResult?.matchedRule == "R1",
            r6SpokenDigitsMatchLiveOtp = otpResult?.matchedRule == "R6",
            isolationConceptsFired = isolationConceptsFired,
            r5FinancialOtpArrivedDuringCall = otpResult?.matchedRule == "R5",
        )

    fun buildVetoInput(context: Context, snapshot: CallContextSnapshot): SosVetoInput {
        val nominees = NomineeStore.getNominees(context)
        val institution = InstitutionDirectoryLoader.load(context)
        // Blank nominee phones are dropped and duplicates collapse in the set. The directory match
        // counts as true whenever matches returns any non-null value.
        return SosVetoInput(
            callerNumber = snapshot.callerNumber,
            callDirection = snapshot.direction,
            nomineePhones = nominees
                .mapNotNull { it.phoneE164.takeIf { p -> p.isNotBlank() } }
                .toSet(),
            inContacts = snapshot.inContacts,
            contactHistory = snapshot.contactHistory,
            institutionDirectoryMatch =
                InstitutionDirectory.matches(institution, snapshot.callerNumber) != null,
            markedSafe = SafeNumberStore.isSafe(context, snapshot.callerNumber),
        )
    }

    /** Live call-context snapshot + persisted nominees / directory / safe numbers. */
    fun buildVetoInputFromLiveSnapshot(context: Context): SosVetoInput =
        buildVetoInput(context, BehaviouralCallContext.snapshot.value)
}
