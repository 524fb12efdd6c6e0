package ai.garmerix.guardian.sos

/** Upper-cases the first character of a name part and leaves the rest unchanged. */
internal object CapitalizeFirst : (String) -> CharSequence {
    override fun invoke(part: String): CharSequence {
        var result = part
        // Example: "ravi" gives "Ravi". An empty part is returned unchanged.
        if (result.isNotEmpty()) {
            result = result[0].toString().uppercase() + result.substring(1)
        }
        return result
    }
}
