package ai.garmerix.guardian.behavioural

object ModeClassifier {

    /** The 1-hour cutoff for Mode B qualification. */
    const val MODE_B_MONEY_ASK_NOT_BEFORE_MS: Long = 60L * 60L * 1000L

    /**
     * Classify a call session.
     *
     * [moneyAskElapsedMillis] is the time elapsed from call start to the first
     * money-ask release while the call is still live; null if no money-ask was
     * released during the captured window.
     */
    fun classify(
        durationMillis: Long,
        moneyAskElapsedMillis: Long?,
        direction: CallDirection
    ): CallMode {
        // Outbound calls are not Mode A or B.
        if (direction == CallDirection.OUTBOUND) return CallMode.UNDETERMINED

        // Mode A: money-ask released at or before the 1-hour cutoff.
        if (moneyAskElapsedMillis != null) {
            // Exactly 3,600,000 ms still counts as Mode A. A later money-ask yields Mode B
            // whatever the duration.
            return if (moneyAskElapsedMillis <= MODE_B_MONEY_ASK_NOT_BEFORE_MS) {
                CallMode.MODE_A_TRANSACTIONAL
            } else {
                CallMode.MODE_B_COERCION
            }
        }

        // Mode B by duration — money-ask never released, call ran ≥ 1 hour.
        if (durationMillis >= MODE_B_MONEY_ASK_NOT_BEFORE_MS) {
            // This is reached only with no money-ask. A call lasting exactly one hour qualifies.
            return CallMode.MODE_B_COERCION
        }

        // Short call, no money-ask — not distinguishable from a normal call.
        return CallMode.UNDETERMINED
    }
}
