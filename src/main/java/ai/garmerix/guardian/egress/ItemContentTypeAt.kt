/*
 * Returns the content type of items[index]. An out-of-range index throws from the list lookup.
 */
package ai.garmerix.guardian.egress

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
