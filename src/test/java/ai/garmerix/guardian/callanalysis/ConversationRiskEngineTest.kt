package ai.garmerix.guardian.callanalysis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversationRiskEngineTest {
    private val lexicon = LexiconLoader.loadFromAssets(RuntimeEnvironment.getApplication())

    private fun run(vararg chunks: String): ConversationRiskEngine =
        ConversationRiskEngine(lexicon).apply { chunks.forEachIndexed { i, c -> onText(c, 1_000L * i) } }

    @Test
    fun digitalArrestCallRisesToSustainedHigh() {
        val engine = run(
            "Hello, I am calling from the Mumbai cyber crime branch",
            "there is an arrest warrant in your name",
            "you are under digital arrest, do not disconnect the call",
            "now tell me the OTP you just received",
        )
        assertEquals(ConversationRiskEngine.RiskBand.HIGH, engine.riskBand())
        assertTrue(engine.sustainedHigh())
        assertEquals(ScamScript.DIGITAL_ARREST, engine.suspectedScript()?.script)
        assertTrue(Technique.CREDENTIAL_HARVESTING in engine.distinctTechniques)
    }

    @Test
    fun impersonationPlusOtpRequestIsHigh() {
        val engine = run("I am calling from the bank customer care", "please share the OTP for verification")
        assertEquals(ConversationRiskEngine.RiskBand.HIGH, engine.riskBand())
    }

    @Test
    fun ordinaryCallAndOtpWarningStayLow() {
        val engine = run(
            "hi mom, I will be home by seven",
            "the bank sent a message, it said do not share the OTP with anyone",
            "okay see you soon",
        )
        assertEquals(ConversationRiskEngine.RiskBand.LOW, engine.riskBand())
        assertEquals(0, engine.riskScore())
    }
}
