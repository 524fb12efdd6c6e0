package ai.garmerix.guardian.callscreen

/** The screening decision for a single incoming call. */
enum class CallVerdict {
    BLOCK,

    WARN,

    /**
     * Also the fallback when a stored verdict name fails to parse on load.
     */
    ALLOW,
}
