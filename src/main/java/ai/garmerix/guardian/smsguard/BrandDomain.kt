/*
 * Pairs a brand name with the list of domains counted as its own.
 */
package ai.garmerix.guardian.smsguard

data class BrandDomain(val brand: String, val legitimateDomains: List<String>)
