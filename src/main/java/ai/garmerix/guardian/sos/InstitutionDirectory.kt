/*
 * Decides whether a raw phone number belongs to an institution. It first looks for an exact match
 * on the normalized form, then tests toll-free prefixes against a separately stripped form.
 */
package ai.garmerix.guardian.sos

object InstitutionDirectory {

    private const val TAG = "SosInstitutionDirectory"

    fun matches(data: InstitutionDirectoryData, rawNumber: String?): InstitutionMatchReason? {
        val normalized = normalizePhoneForMatch(rawNumber)
        // A blank normalized number never counts as a directory hit.
        if (normalized.isNotBlank() && normalized in data.normalizedNumbers) {
            return InstitutionMatchReason.CURATED_DIRECTORY
        }
        // Removes whitespace, dashes and brackets, then each prefix in turn; "+91 1800-123"
        // becomes "1800123".
        val trimmed = rawNumber?.trim()?.replace(Regex("[\\s\\-()]"), "").orEmpty()
            .removePrefix("+91").removePrefix("0091").removePrefix("+").removePrefix("0")
        if (data.tollFreePrefixes.any { prefix -> trimmed.startsWith(prefix) }) {
            return InstitutionMatchReason.TOLL_FREE_PREFIX
        }
        return null
    }
}
