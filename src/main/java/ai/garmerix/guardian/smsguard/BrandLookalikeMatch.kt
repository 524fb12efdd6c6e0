/*
 * Holds a brand, one of its legitimate domains and an edit distance as a single match result.
 */
package ai.garmerix.guardian.smsguard

data class BrandLookalikeMatch(
    val brand: String,
    val legitimateDomain: String,
    val editDistance: Int,
)
