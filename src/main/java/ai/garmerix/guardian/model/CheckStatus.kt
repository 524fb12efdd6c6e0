/*
 * Three outcomes per check; NOT_APPLICABLE stands apart from passing or failing.
 */
package ai.garmerix.guardian.model

/** Per-check outcome. */
enum class CheckStatus {
    PASS,
    FAIL,
    NOT_APPLICABLE,
}
