/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects by looking
 * up items[index].
 */
package ai.garmerix.guardian.messages

internal class ItemContentTypeLookup(
    private val contentType: (FlaggedItem) -> Any?,
    private val items: List<FlaggedItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
