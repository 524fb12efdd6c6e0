package ai.garmerix.guardian.sos

import org.junit.Assert.assertEquals
import org.junit.Test

class NomineeArmingTest {

    private val day = 24L * 60 * 60 * 1000
    private val now = 1_000 * day
    private val ready = Nominee(
        id = "n1",
        name = "Asha",
        phoneE164 = "+919876543210",
        email = "asha@example.org",
        userConsentGivenAtMillis = now - 10 * day,
        nomineeAcceptedAtMillis = now - 9 * day,
    )

    @Test
    fun armedOnlyWithPhoneEmailConsentAndAcceptance() {
        assertEquals(NomineeArmState.ARMED, NomineeArming.computeArmState(ready, now))
        assertEquals(NomineeArmState.DISARMED_MISSING_PHONE, NomineeArming.computeArmState(ready.copy(phoneE164 = " "), now))
        assertEquals(NomineeArmState.DISARMED_MISSING_EMAIL, NomineeArming.computeArmState(ready.copy(email = ""), now))
        assertEquals(NomineeArmState.DISARMED_NO_USER_CONSENT, NomineeArming.computeArmState(ready.copy(userConsentGivenAtMillis = null), now))
        assertEquals(NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED, NomineeArming.computeArmState(ready.copy(nomineeAcceptedAtMillis = null), now))
    }

    @Test
    fun consentLastsNinetyDaysAndReconfirmRenewsIt() {
        val consentAt = now - 90 * day
        val old = ready.copy(userConsentGivenAtMillis = consentAt)
        assertEquals(NomineeArmState.ARMED, NomineeArming.computeArmState(old, now))
        assertEquals(NomineeArmState.DISARMED_CONSENT_STALE, NomineeArming.computeArmState(old, now + 1))
        val reconfirmed = old.copy(lastReconfirmedAtMillis = now - day)
        assertEquals(NomineeArmState.ARMED, NomineeArming.computeArmState(reconfirmed, now + 1))
    }
}
