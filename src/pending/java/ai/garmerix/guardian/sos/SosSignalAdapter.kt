package ai.garmerix.guardian.sos

import ai.garmerix.guardian.behavioural.BehaviouralCallContext
import ai.garmerix.guardian.behavioural.CallContextSnapshot
import ai.garmerix.guardian.otpcontext.OtpCorrelationResult
import android.content.Context

/**
 * Only one matchedRule is read, so at most one of the R1, R6 and R5 flags is true. A null OTP
 * result sets all three to false.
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

    /**
     * Blank nominee numbers are dropped so they cannot match a caller for V1. A directory hit
     * counts whenever matches returns non-null.
     */
    fun buildVetoInput(context: Context, snapshot: CallContextSnapshot): SosVetoInput {
        val nominees = NomineeStore.getNominees(context)
        val institution = InstitutionDirectoryLoader.load(context)
        return SosVetoInput(
            callerNumber = snapshot.callerNumber,
            direction = snapshot.direction,
            nomineePhonesE164 = nominees
                .mapNotNull { it.phoneE164.takeIf { p -> p.isNotBlank() } }
                .toSet(),
            callerInContactsForV2 = snapshot.inContacts,
            callerContactHistoryForV2FallbackPhase1 = snapshot.contactHistory,
            callerInInstitutionDirectory =
                InstitutionDirectory.matches(institution, snapshot.callerNumber) != null,
            callerMarkedSafe = SafeNumberStore.isSafe(context, snapshot.callerNumber),
        )
    }

    /** Live call-context snapshot + persisted nominees / directory / safe numbers. */
    fun buildVetoInputFromLiveSnapshot(context: Context): SosVetoInput =
        buildVetoInput(context, BehaviouralCallContext.snapshot.value)
}
