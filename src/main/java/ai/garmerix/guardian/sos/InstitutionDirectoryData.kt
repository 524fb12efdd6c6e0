/*
 * Parsed directory contents: exact normalized numbers and toll-free prefixes.
 */
package ai.garmerix.guardian.sos

data class InstitutionDirectoryData(
    val normalizedNumbers: Set<String>,
    val tollFreePrefixes: List<String>,
)
