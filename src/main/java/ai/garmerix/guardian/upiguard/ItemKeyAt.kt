/*
 * Turns an index into a list key by passing items[index] to key.
 */
package ai.garmerix.guardian.upiguard

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any =
            key.invoke(items.get(index))
}
