/*
 * Adapts a per-item key function to index-based lookup; an index out of range throws.
 */
package ai.garmerix.guardian.messages

internal class ItemKeyLookup(
    private val key: (FlaggedItem) -> Any,
    private val items: List<FlaggedItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
