package ai.garmerix.guardian.smsguard

import java.net.URI

/** One reason a link in an SMS is risky; [LinkAnalysis.hasAnyFlag] counts these. */
enum class LinkRiskFlag {
    BLOCKED_PHISHING_DOMAIN,
    URL_SHORTENER,
    HIGH_RISK_TLD,
    BRAND_LOOKALIKE,
}

/**
 * Checks one URL found in an SMS against the bundled [Ruleset]: known phishing domains, URL
 * shorteners, high-risk TLDs and hosts that imitate a known brand's domain.
 */
object LinkAnalyzer {

    fun analyze(url: String, ruleset: Ruleset): LinkAnalysis {
        val withScheme = if (url.contains("://")) url else "http://$url"
        val host = (runCatching { URI(withScheme).host }.getOrNull()
            ?: withScheme.substringAfter("://").substringBefore('/').substringBefore(':'))
            .lowercase().removePrefix("www.").trimEnd('.')
        val flags = mutableSetOf<LinkRiskFlag>()
        val notes = mutableListOf<String>()

        if (ruleset.blockedPhishingDomains.any { host == it || host.endsWith(".$it") }) {
            flags += LinkRiskFlag.BLOCKED_PHISHING_DOMAIN
            notes += "The domain is on the known phishing list."
        }
        if (ruleset.shortenerDomains.any { host == it || host.endsWith(".$it") }) {
            flags += LinkRiskFlag.URL_SHORTENER
            notes += "A link shortener hides where the link really goes."
        }
        val tld = host.substringAfterLast('.')
        if (tld in ruleset.highRiskTlds) {
            flags += LinkRiskFlag.HIGH_RISK_TLD
            notes += "The '.$tld' ending is common in scam links."
        }
        val lookalike = brandLookalike(host, ruleset.knownBrandDomains)
        if (lookalike != null) {
            flags += LinkRiskFlag.BRAND_LOOKALIKE
            notes += "'$host' imitates ${lookalike.brand} (${lookalike.legitimateDomain}) but is not its domain."
        }
        return LinkAnalysis(url, host, flags, lookalike, notes)
    }

    /** A host that is not a brand's own domain but contains or nearly spells its name. */
    private fun brandLookalike(host: String, brands: List<BrandDomain>): BrandLookalikeMatch? {
        val all = brands.flatMap { b -> b.legitimateDomains.map { b.brand to it } }
        if (all.any { (_, d) -> host == d || host.endsWith(".$d") }) return null
        val labels = host.split('.').dropLast(1).flatMap { it.split('-') }
        return all.mapNotNull { (brand, domain) ->
            val name = domain.substringBefore('.')
            if (name.length < 3) return@mapNotNull null
            // Short names count only when spelled out in full; longer ones also when misspelled.
            val distance = labels.minOfOrNull { if (name in it) 0 else if (name.length >= 5) editDistance(it, name) else 99 }
                ?: return@mapNotNull null
            if (distance <= 2) BrandLookalikeMatch(brand, domain, distance) else null
        }.minByOrNull { it.editDistance }
    }

    private fun editDistance(a: String, b: String): Int {
        var prev = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val cur = IntArray(b.length + 1)
            cur[0] = i
            for (j in 1..b.length) {
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + if (a[i - 1] == b[j - 1]) 0 else 1)
            }
            prev = cur
        }
        return prev[b.length]
    }
}
