package ai.garmerix.guardian.egress

/**
 * How trustworthy a connection's app attribution is.
 */
enum class AttributionQuality {
    /**
     * Declaration order sets ordinal() and values() order; reordering changes both.
     */
    CONFIRMED,
    UNKNOWN_APP,
    UNSUPPORTED_SDK;
}
