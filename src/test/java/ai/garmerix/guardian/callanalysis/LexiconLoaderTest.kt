package ai.garmerix.guardian.callanalysis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LexiconLoaderTest {
    private val lexicon = LexiconLoader.loadFromAssets(RuntimeEnvironment.getApplication())

    @Test
    fun shippedLexiconHoldsEveryConceptTheEnginesName() {
        val expected = setOf(
            "UPI_PIN_INSTRUCTION", "APPROVE_TO_RECEIVE_CLAIM", "CALL_FORWARDING_INSTRUCTION",
            "LEA_IDENTITY_CLAIM", "THREAT_OF_ARREST", "LEGAL_CASE_THREAT", "INTIMATE_MEDIA_CLAIM",
            "EXPOSURE_THREAT", "CREDENTIAL_REQUEST_OTP", "RIDE_OTP_PHONE_REQUEST",
            "CREDENTIAL_REQUEST_SECRET", "DIGITAL_ARREST_TERM", "VIDEO_SUMMONS", "SECRECY_ORDER",
            "CALLBACK_REFUSAL", "FEE_DEMAND", "SCAN_QR_TO_RECEIVE", "REFUND_TO_DIFFERENT_ACCOUNT",
        )
        assertEquals(emptySet<String>(), expected - lexicon.conceptsById.keys)
        // Roles come from the technique unless the lexicon overrides them.
        assertEquals(setOf(ScamRole.EXTRACTION_CREDENTIAL), lexicon.conceptsById.getValue("CREDENTIAL_REQUEST_OTP").roles)
        assertEquals(emptySet<ScamRole>(), lexicon.conceptsById.getValue("RIDE_OTP_PHONE_REQUEST").roles)
        // Every archetype core names a concept that exists.
        assertTrue(lexicon.archetypes.all { lexicon.conceptsById.keys.containsAll(it.core) })
    }

    @Test
    fun tokenizedSpeechMatchesLexiconForms() {
        fun matchedIds(text: String): Set<String> {
            val window = Tokenizer.normalize(text, lexicon.stemMap)
                .filter { it.first !in lexicon.fillerWords }
                .mapIndexed { i, (word, stem) -> Tok(word, stem, i, 0L) }
            val index = ConceptIndex(lexicon)
            return window.indices.flatMap { i ->
                index.candidatesFor(window[i]).filter { index.matchForm(it.form, window, i) != null }.map { it.concept.id }
            }.toSet()
        }
        assertEquals(setOf("LEA_IDENTITY_CLAIM"), matchedIds("I'm calling from the Mumbai Cyber-Crime cell."))
        // Stems, a one-letter misspelling (fuzzy) and Devanagari words with vowel signs.
        assertEquals(setOf("THREAT_OF_ARREST"), matchedIds("You will be ARRESTED today"))
        assertEquals(setOf("DIGITAL_ARREST_TERM"), matchedIds("this is a digital arrrest"))
        assertEquals(setOf("CREDENTIAL_REQUEST_OTP"), matchedIds("जल्दी ओटीपी बताइए"))
    }
}
