/*
 * Output of SosTriggerEngine.evaluate, where fired is true exactly when matchedConditions is
 * non-empty.
 */
package ai.garmerix.guardian.sos

data class SosTriggerResult(
    val fired: Boolean,
    val matchedConditions: Set<SosTriggerCondition>,
    val distinctIsolationConceptsObserved: Set<String>,
)
