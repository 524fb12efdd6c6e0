/*
 * Turns a per-message key function into an index-based one by first looking up items[index].
 */
package ai.garmerix.guardian.chatguard

class FlaggedMessageKeyAt(
    private val key: (FlaggedChatMessage) -> Any,
    private val items: List<FlaggedChatMessage>
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
