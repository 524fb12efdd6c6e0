package ai.garmerix.guardian.sos

import ai.garmerix.guardian.sos.SosTriggerCondition.C1A_TELECOM_SIM_CODE_REQUESTED
import ai.garmerix.guardian.sos.SosTriggerCondition.C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP
import ai.garmerix.guardian.sos.SosTriggerCondition.C1C_ISOLATION_CLUSTER
import ai.garmerix.guardian.sos.SosTriggerCondition.C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SosTriggerEngineTest {

    private fun conditions(r1: Boolean = false, r6: Boolean = false, concepts: Set<String> = emptySet(), r5: Boolean = false) =
        SosTriggerEngine.evaluate(r1, r6, concepts, r5).matchedConditions

    @Test
    fun eachConditionFiresOnItsOwnSignals() {
        assertEquals(setOf(C1A_TELECOM_SIM_CODE_REQUESTED), conditions(r1 = true))
        assertEquals(setOf(C1B_SPOKEN_DIGITS_MATCH_LIVE_OTP), conditions(r6 = true))
        assertEquals(setOf(C1C_ISOLATION_CLUSTER), conditions(concepts = setOf("DIGITAL_ARREST_TERM", "THREAT_OF_ARREST")))
        assertEquals(setOf(C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION), conditions(concepts = setOf("SECRECY_ORDER"), r5 = true))
    }

    @Test
    fun isolationNeedsTwoListedConceptsOrOnePlusR5() {
        assertFalse(SosTriggerEngine.evaluate(false, false, setOf("CALLBACK_REFUSAL", "FOO"), false).fired)
        assertFalse(SosTriggerEngine.evaluate(false, false, emptySet(), true).fired)
        assertEquals(
            setOf(C1C_ISOLATION_CLUSTER, C1D_OTP_ARRIVED_DURING_CALL_PLUS_ISOLATION),
            conditions(concepts = setOf("SECRECY_ORDER", "CALLBACK_REFUSAL"), r5 = true),
        )
    }
}
