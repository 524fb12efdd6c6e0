/*
 * Maps a category evidence record to display text by passing its categoryName through
 * categoryLabel.
 */
package ai.garmerix.guardian.chatguard

internal object EvidenceCategoryLabel : (StoredChatCategoryEvidence) -> String {
    override fun invoke(c: StoredChatCategoryEvidence): String {
        return c.categoryName.categoryLabel()
    }
}
