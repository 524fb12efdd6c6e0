/*
 * Bundles an integer score with a distinct-concept count and a hasActiveStrong flag.
 */
package ai.garmerix.guardian.callanalysis

data class ScoreResult(val score: Int, val distinctConceptCount: Int, val hasActiveStrong: Boolean)
