package ai.garmerix.guardian.callanalysis

/**
 * The conversational roles scam calls are built from. Rules are stated over these roles rather
 * than over named scam types.
 */
enum class ScamRole {
    IDENTITY,
    PRETEXT,
    FEAR,
    GREED,
    EXTRACTION_MONEY,
    EXTRACTION_CREDENTIAL,
    EXTRACTION_DEVICE,
    CONTROL,
    URGENCY,
    TRUST;

    companion object {
        /**
         * hasExtraction tests any member of this set, and MULTI_CURRENCY_EXTRACTION needs at least
         * two of these three.
         */
        val EXTRACTION: Set<ScamRole> = setOf(
            EXTRACTION_MONEY,
            EXTRACTION_CREDENTIAL,
            EXTRACTION_DEVICE,
        )
        /**
         * SETUP and LURE are checked with hasAny and earliest, so one member of each is enough.
         */
        val SETUP: Set<ScamRole> = setOf(IDENTITY, PRETEXT)
        val LURE: Set<ScamRole> = setOf(FEAR, GREED)
    }
}
