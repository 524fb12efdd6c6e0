package ai.garmerix.guardian.callanalysis

/** Phrase-specificity tiers with their base weights. */
enum class Tier(val base: Int) {
    /**
     * One STRONG hit (25) outweighs two MEDIUM (24) or six WEAK (24).
     */
    STRONG(25),
    MEDIUM(12),
    WEAK(4),
}
