/*
 * Works out a nominee slot's arm state by checking phone, email, user consent, nominee acceptance
 * and freshness, in that order. The first check that fails determines the state returned.
 */
package ai.garmerix.guardian.sos

object NomineeArming {

    const val MAX_NOMINEES = 2
    /**
     * 90 × 86,400,000 = 7,776,000,000 ms.
     */
    const val RECONFIRM_INTERVAL_MILLIS = 90L * 24 * 60 * 60 * 1000

    fun isArmed(nominee: Nominee, nowMillis: Long): Boolean =
        computeArmState(nominee, nowMillis) == NomineeArmState.ARMED

    fun computeArmState(nominee: Nominee, nowMillis: Long): NomineeArmState {
        if (nominee.phoneE164.isBlank()) return NomineeArmState.DISARMED_MISSING_PHONE
        if (nominee.email.isBlank()) return NomineeArmState.DISARMED_MISSING_EMAIL
        val consentAt = nominee.userConsentGivenAtMillis
            ?: return NomineeArmState.DISARMED_NO_USER_CONSENT
        // The nominee must have accepted before this slot can arm.
        if (nominee.nomineeAcceptedAtMillis == null) {
            return NomineeArmState.DISARMED_NOMINEE_NOT_ACCEPTED
        }
        // The later timestamp wins: consent at 0 with reconfirmation at 100 gives 100.
        val lastConfirm = maxOf(consentAt, nominee.lastReconfirmedAtMillis ?: consentAt)
        // A gap of exactly 90 days still counts as armed.
        if (nowMillis - lastConfirm > RECONFIRM_INTERVAL_MILLIS) {
            return NomineeArmState.DISARMED_CONSENT_STALE
        }
        return NomineeArmState.ARMED
    }
}
