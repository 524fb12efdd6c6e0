/*
 * Which matcher check identified an institution number.
 */
package ai.garmerix.guardian.sos

enum class InstitutionMatchReason {
    CURATED_DIRECTORY,
    TOLL_FREE_PREFIX,
}
