/*
 * Turns a per-message content-type function into an index-based lookup over items.
 */
package ai.garmerix.guardian.chatguard

class FlaggedMessageContentTypeAt(
    private val contentType: (FlaggedChatMessage) -> Any?,
    private val items: List<FlaggedChatMessage>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
