/*
 * Holds one entry of a StoredCallReport's entities list: its type, its text and an optional note.
 */
package ai.garmerix.guardian.callanalysis

data class StoredEntity(
    val type: String,
    val text: String,
    val note: String?,
)
