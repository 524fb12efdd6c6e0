/*
 * Holds one versioned, dated bundle of curated sender-header, domain and top-level-domain lists
 * for lookup.
 */
package ai.garmerix.guardian.smsguard

data class Ruleset(
    val version: String,
    val curatedDate: String,
    val knownGoodDltHeaders: Set<String>,
    val knownBrandDomains: List<BrandDomain>,
    val blockedPhishingDomains: Set<String>,
    val shortenerDomains: Set<String>,
    val highRiskTlds: Set<String>,
)
