/*
 * Maps a list index to its content type by applying the per-item function.
 */
package ai.garmerix.guardian.callanalysis

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
