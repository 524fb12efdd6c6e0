package ai.garmerix.guardian.smsguard

/**
 * Result of an update check.
 */
sealed class UpdateCheckResult {

    /**
     * Update checks are not implemented by the active implementation.
     */
    object NotImplemented : UpdateCheckResult()

    /**
     * The check could not complete; [reason] describes why.
     */
    data class Failed(val reason: String) : UpdateCheckResult()
}
