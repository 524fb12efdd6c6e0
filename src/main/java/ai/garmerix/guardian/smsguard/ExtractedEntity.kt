/*
 * Describes one typed span of text by its start and end positions, with an optional note that
 * defaults to null.
 */
package ai.garmerix.guardian.smsguard

data class ExtractedEntity(
    val type: EntityType,
    val text: String,
    val start: Int,
    val end: Int,
    val note: String? = null,
)
