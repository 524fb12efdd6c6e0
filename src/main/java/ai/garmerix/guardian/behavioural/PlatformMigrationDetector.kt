package ai.garmerix.guardian.behavioural

object PlatformMigrationDetector {

    /** The 2-minute migration window. */
    const val MIGRATION_WINDOW_MS: Long = 120_000L

    /**
     * @param telephonyEndedAtMillis when the most-recent native-dialer call
     *   ended, or null if no prior native call exists.
     * @param voipStartedAtMillis when the VoIP call started.
     */
    fun isMigration(
        telephonyEndedAtMillis: Long?,
        voipStartedAtMillis: Long
    ): Boolean {
        if (telephonyEndedAtMillis == null) return false
        val delta = voipStartedAtMillis - telephonyEndedAtMillis
        // The range is inclusive, so a start exactly 120,000 ms after the call ended counts. A
        // negative delta, with VoIP starting earlier, never does.
        return delta in 0..MIGRATION_WINDOW_MS
    }
}
