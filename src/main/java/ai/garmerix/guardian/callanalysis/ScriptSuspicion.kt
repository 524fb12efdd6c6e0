/*
 * Pairs a ScamScript archetype with its display name and a float confidence.
 */
package ai.garmerix.guardian.callanalysis

data class ScriptSuspicion(
    val script: ScamScript,
    val displayName: String,
    val confidence: Float,
)
