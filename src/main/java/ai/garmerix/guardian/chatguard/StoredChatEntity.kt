/*
 * Pairs an entity's type string with its matched text.
 */
package ai.garmerix.guardian.chatguard

data class StoredChatEntity(
    val type: String,
    val text: String
)
