package ai.garmerix.guardian.callanalysis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScamPatternEngineTest {
    private fun state(vararg roles: ScamRole, reported: Boolean = false, repeated: Boolean = false) = RoleState(
        roles.toSet(), roles.withIndex().associate { it.value to it.index }, emptyMap(), repeated, reported,
    )

    @Test
    fun impersonationWithCodeRequestIsCategorical() {
        val verdict = ScamPatternEngine.evaluate(state(ScamRole.IDENTITY, ScamRole.EXTRACTION_CREDENTIAL))
        assertTrue(verdict.categoricalHigh)
        assertEquals(listOf("IMPERSONATED_CREDENTIAL_HARVEST"), verdict.ruleIds)
    }

    @Test
    fun reportedSpeechKeepsBonusButDropsCategorical() {
        // setup -> lure -> ask in order with urgency: categorical rules plus breadth 18 + arc 12 + pressure 10.
        val roles = arrayOf(ScamRole.PRETEXT, ScamRole.FEAR, ScamRole.EXTRACTION_MONEY, ScamRole.URGENCY)
        assertTrue(ScamPatternEngine.evaluate(state(*roles)).categoricalHigh)
        val reported = ScamPatternEngine.evaluate(state(*roles, reported = true))
        assertFalse(reported.categoricalHigh)
        assertEquals(40.0, reported.bonus, 0.0)
    }

    @Test
    fun nothingDemandedGivesNoVerdict() {
        val verdict = ScamPatternEngine.evaluate(state(ScamRole.IDENTITY, ScamRole.PRETEXT, ScamRole.FEAR, ScamRole.URGENCY))
        assertEquals(PatternVerdict(0.0, false, emptyList(), emptyList()), verdict)
    }
}
