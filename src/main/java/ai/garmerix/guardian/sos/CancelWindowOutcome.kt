/*
 * The stages or endings a cancel window can report.
 */
package ai.garmerix.guardian.sos

enum class CancelWindowOutcome {
    RUNNING,
    PAUSED,
    CANCELLED,
    SNOOZED,
    ELAPSED,
}
