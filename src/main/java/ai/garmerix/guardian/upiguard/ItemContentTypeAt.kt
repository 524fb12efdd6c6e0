/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package ai.garmerix.guardian.upiguard

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? =
            contentType.invoke(items.get(index))
}
