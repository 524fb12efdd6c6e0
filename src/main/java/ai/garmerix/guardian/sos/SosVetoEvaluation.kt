/*
 * Holds the collected vetoes; clear only when none blocked.
 */
package ai.garmerix.guardian.sos

data class SosVetoEvaluation(val blockedBy: Set<SosVeto>) {
    val isClear: Boolean get() = blockedBy.isEmpty()
}
