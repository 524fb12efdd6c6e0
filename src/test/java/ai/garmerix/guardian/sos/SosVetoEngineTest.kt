package ai.garmerix.guardian.sos

import ai.garmerix.guardian.behavioural.CallDirection
import ai.garmerix.guardian.behavioural.ContactHistoryResult
import ai.garmerix.guardian.behavioural.Signal
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SosVetoEngineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stranger = ContactHistoryResult(
        everDialledOut = false,
        hasInboundHistory = false,
        twoWayHistoryAtLeast7Days = false,
        firstEverContact = true,
        distinctInboundDayCount = 0,
    )

    private fun input(caller: String) = SosVetoInput(
        callerNumber = caller,
        callDirection = CallDirection.INBOUND,
        nomineePhones = setOf("+919876543210"),
        inContacts = Signal.Known(false),
        contactHistory = Signal.Known(stranger),
        institutionDirectoryMatch = InstitutionDirectory.matches(InstitutionDirectoryLoader.load(context), caller) != null,
        markedSafe = SafeNumberStore.isSafe(context, caller),
    )

    private fun vetoes(input: SosVetoInput) = SosVetoEngine.evaluate(input).blockedBy

    @Test
    fun unknownInboundCallerIsClear() {
        assertEquals(emptySet<SosVeto>(), vetoes(input("+91 91234 56789")))
    }

    @Test
    fun nomineeOutboundAndKnownCallersAreVetoed() {
        val base = input("+91 91234 56789")
        assertEquals(setOf(SosVeto.V1_CALLER_IS_NOMINEE), vetoes(input("09876543210")))
        assertEquals(setOf(SosVeto.V7_OUTBOUND_CALL), vetoes(base.copy(callDirection = CallDirection.OUTBOUND)))
        assertEquals(setOf(SosVeto.V2_KNOWN_NUMBER), vetoes(base.copy(inContacts = Signal.Known(true))))
        assertEquals(
            setOf(SosVeto.V2_KNOWN_NUMBER),
            vetoes(base.copy(contactHistory = Signal.Known(stranger.copy(twoWayHistoryAtLeast7Days = true)))),
        )
    }

    @Test
    fun unavailableContactSignalsFailClosed() {
        val base = input("+91 91234 56789")
        assertEquals(setOf(SosVeto.V2_UNAVAILABLE_FAIL_CLOSED), vetoes(base.copy(inContacts = Signal.Unavailable("no permission"))))
        assertEquals(setOf(SosVeto.V2_UNAVAILABLE_FAIL_CLOSED), vetoes(base.copy(contactHistory = Signal.Unavailable("no permission"))))
    }

    @Test
    fun institutionAndSafeNumbersAreVetoed() {
        assertEquals(setOf(SosVeto.V3_INSTITUTION_DIRECTORY_MATCH), vetoes(input("+91 1800-123-4567")))
        assertEquals(setOf(SosVeto.V3_INSTITUTION_DIRECTORY_MATCH), vetoes(input("1930")))
        SafeNumberStore.markSafe(context, "+91 90000 11111")
        assertEquals(setOf(SosVeto.V4_USER_MARKED_SAFE), vetoes(input("9000011111")))
    }
}
