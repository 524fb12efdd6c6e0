package ai.garmerix.guardian.model

/**
 * Traffic-light result of the hygiene score.
 */
enum class ScoreBand(val label: String) {
    /**
     * Each band carries a short human-readable label alongside its name.
     */
    GREEN("Good hygiene"),
    AMBER("Needs attention"),
    RED("At risk"),
}
